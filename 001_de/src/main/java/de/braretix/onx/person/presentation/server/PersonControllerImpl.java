/*
 * Serves profile reads and account changes for the signed-in caller, using their authorization
 * context, the person table and the contact relations. The reads compute the set of actions the
 * caller may take on a profile, and the changes check those same rights before touching a person's
 * status. getVisiblePerson, which FriendsControllerImpl also uses, turns a person who is missing,
 * deleted or of another tenant into InvalidIdServiceException. checkOnOther adds to the rights
 * check the rule that the target is not the caller.
 */
package de.braretix.onx.person.presentation.server;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ellebex.toro.common.shared.model.InvalidIdServiceException;
import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.person.business.ContactService;
import de.braretix.onx.person.business.ContactService.Relation;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.person.presentation.shared.PersonController;
import de.braretix.onx.person.shared.model.PersonDetailsModel;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;
import de.braretix.onx.security.service.MobileLogoutService;

/**
 * Server side of the persons' RPC, on the person table and the caller's authorization context:
 * the caller's own profile's actions are theirs, another person's are the administrator's (see
 * {@code AuthorizationCheckContext}).
 */
@Service
@ParametersAreNonnullByDefault
public class PersonControllerImpl implements PersonController {

  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final PersonService _personService;
  private final PasswordEncoder _passwordEncoder;
  private final ContactService _contactService;
  private final MobileLogoutService _mobileLogoutService;

  @Autowired
  public PersonControllerImpl(final SessionAuthorizationContextProvider authorizationContextProvider,
      final PersonService personService, final PasswordEncoder passwordEncoder, final ContactService contactService,
      final MobileLogoutService mobileLogoutService) {
    _authorizationContextProvider = authorizationContextProvider;
    _personService = personService;
    _passwordEncoder = passwordEncoder;
    _contactService = contactService;
    _mobileLogoutService = mobileLogoutService;
  }

  // the account settings

  @Override
  public ProfileSettings getProfileSettings(final PersonId personId) {
    final AuthorizationContext authCtx = authCtx();
    authCtx.check(personId.asProfileId(), StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS);
    final DBPerson person = _personService.getPersonByIdNotNull(personId);
    // Tries every action on the person's profile and keeps those whose check passes, so the client
    // learns all the caller's rights there in one call.
    final ImmutableSet<StaticAction> may = Arrays.stream(StaticAction.values())
        .filter(action -> mayOn(authCtx, personId, action)).collect(ImmutableSet.toImmutableSet());
    // The flag is true only for a person who is not deleted and has a non-empty email address; the
    // count is the person's mobile devices.
    return new ProfileSettings(may, !person.isDeleted() && !person.getEmail().isEmpty(),
        _personService.countMobileDevices(personId));
  }

  /**
   * With a password, callers delete their own account (PERSON_DELETE) and the password must be
   * theirs; with an empty one, an administrator deletes another person
   * (ADMIN_PERSON_DELETE_WITHOUT_PASSWORD).
   */
  @Override
  @Transactional
  public void deletePerson(final PersonId personId, final String password) {
    if (password.isEmpty()) {
      // This call is made for its checks only, and its result is dropped. checkOnOther refuses the
      // caller's own id and missing rights. getVisiblePerson refuses persons who are missing,
      // deleted or of another tenant.
      getVisiblePerson(_personService, checkOnOther(personId, StaticAction.ADMIN_PERSON_DELETE_WITHOUT_PASSWORD),
          personId);
    } else {
      final AuthorizationContext authCtx = authCtx();
      authCtx.check(personId.asProfileId(), StaticAction.PERSON_DELETE);
      // The right on the profile alone is not enough: the profile must also be the caller's own.
      if (!personId.equals(authCtx.getUserId())) {
        throw new PermissionDeniedException("not allowed: " + StaticAction.PERSON_DELETE + " on " + personId);
      }
      final String passwordHash = _personService.getPersonByIdNotNull(personId).getPasswordHash();
      // A person with no stored hash cannot prove a password, so the request is refused.
      if (passwordHash == null || !_passwordEncoder.matches(password, passwordHash)) {
        throw new PermissionDeniedException("wrong password");
      }
    }
    // a deleted person can no longer sign in, and their mobile devices are signed out
    _personService.setStatus(personId, DBPerson.Status.DELETED);
    _mobileLogoutService.logoutFromMobileDevices(personId);
    // Finally drops the person's contacts through the contact service.
    _contactService.removeAll(personId);
  }

  // the profile and its options

  @Override
  public PersonDetailsModel getPersonDetailsModelById(final PersonId personId) {
    final AuthorizationContext authCtx = authCtx();
    // Throws InvalidIdServiceException for a person the caller may not see, before any right is
    // computed.
    final DBPerson person = getVisiblePerson(_personService, authCtx, personId);
    final PersonId userId = authCtx.getUserId();
    final boolean self = userId.equals(personId);
    final Relation relation = _contactService.getRelation(userId, personId);
    final ImmutableSet.Builder<StaticAction> allowed = ImmutableSet.builder();
    // On the own profile, no contact, block, activate or delete action is offered; only the
    // account settings right below can apply.
    if (!self) {
      // Mirrors inviteAsFriend: even with the right and relation NONE, the action is left out when
      // the person is inactive, because such invitations are refused.
      addIf(allowed, StaticAction.PERSON_ADD_CONTACT,
          authCtx.may(StaticAction.PERSON_ADD_CONTACT) && relation == Relation.NONE && person.isActive());
      addIf(allowed, StaticAction.PERSON_REMOVE_INVITATION,
          authCtx.may(StaticAction.PERSON_REMOVE_INVITATION) && relation == Relation.INVITED);
      addIf(allowed, StaticAction.PERSON_REMOVE_CONTACT,
          authCtx.may(StaticAction.PERSON_REMOVE_CONTACT) && relation == Relation.CONTACTS);
      addIf(allowed, StaticAction.ADMIN_PERSON_DELETE_WITHOUT_PASSWORD,
          authCtx.may(StaticAction.ADMIN_PERSON_DELETE_WITHOUT_PASSWORD));
      addIf(allowed, StaticAction.PERSON_BLOCK, mayOn(authCtx, personId, StaticAction.PERSON_BLOCK));
      // Activation is not offered for a blocked person, since setActivated refuses it.
      addIf(allowed, StaticAction.PERSON_ACTIVATE,
          mayOn(authCtx, personId, StaticAction.PERSON_ACTIVATE) && !person.isBlocked());
    }
    addIf(allowed, StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS,
        mayOn(authCtx, personId, StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS));
    // Chat needs another person who is active, plus the caller's CONNECT_USE right.
    final boolean mayChatWith = !self && authCtx.may(StaticAction.CONNECT_USE) && person.isActive();
    // The flag passed after isBlocked is true when the person invited the caller.
    return new PersonDetailsModel(personId, person.getFullName(), person.isActive(), person.isBlocked(),
        relation == Relation.INVITED_BY, mayChatWith, allowed.build());
  }

  @Override
  @Transactional
  public void setActivated(final PersonId personId, final boolean activated) {
    final AuthorizationContext authCtx = checkOnOther(personId, StaticAction.PERSON_ACTIVATE);
    // A blocked person keeps their status here; only setBlocked lifts a block.
    if (getVisiblePerson(_personService, authCtx, personId).isBlocked()) {
      throw new PermissionDeniedException("blocked: " + personId);
    }
    _personService.setStatus(personId, activated ? DBPerson.Status.ACTIVE : DBPerson.Status.INACTIVE);
  }

  @Override
  @Transactional
  public void setBlocked(final PersonId personId, final boolean blocked) {
    final AuthorizationContext authCtx = checkOnOther(personId, StaticAction.PERSON_BLOCK);
    final DBPerson person = getVisiblePerson(_personService, authCtx, personId);
    // Blocking always writes BLOCKED, but unblocking writes ACTIVE only if the person is currently
    // blocked. For example, unblocking an INACTIVE person changes nothing, so that person stays
    // inactive.
    if (blocked || person.isBlocked()) {
      _personService.setStatus(personId, blocked ? DBPerson.Status.BLOCKED : DBPerson.Status.ACTIVE);
    }
  }

  /**
   * The person, if the caller may see them: not deleted, of the caller's tenant.
   *
   * @throws InvalidIdServiceException otherwise
   */
  @Nonnull
  static DBPerson getVisiblePerson(final PersonService personService, final AuthorizationContext authCtx,
      final PersonId personId) {
    final DBPerson person = personService.getPersonById(personId);
    // Missing, deleted and foreign-tenant persons all give the same exception, so a caller cannot
    // tell them apart from an unknown id.
    if (person == null || person.isDeleted() || !person.getTenantId().equals(authCtx.getTenantId())) {
      throw new InvalidIdServiceException("No person " + personId);
    }
    return person;
  }

  /** The caller's context, if they may take the action on that other person. */
  @Nonnull
  private AuthorizationContext checkOnOther(final PersonId personId, final StaticAction action) {
    final AuthorizationContext authCtx = authCtx();
    // The right is checked before the self test, so a caller without the right gets the rights
    // failure even for their own id.
    authCtx.check(personId.asProfileId(), action);
    if (authCtx.getUserId().equals(personId)) {
      throw new PermissionDeniedException("not on oneself: " + action);
    }
    return authCtx;
  }

  private static boolean mayOn(final AuthorizationContext authCtx, final PersonId personId,
      final StaticAction action) {
    // Only PermissionDeniedException means no; any other exception from check propagates.
    try {
      authCtx.check(personId.asProfileId(), action);
      return true;
    } catch (PermissionDeniedException e) {
      return false;
    }
  }

  private static void addIf(final ImmutableSet.Builder<StaticAction> allowed, final StaticAction action,
      final boolean condition) {
    if (condition) {
      allowed.add(action);
    }
  }

  private AuthorizationContext authCtx() {
    return _authorizationContextProvider.getAuthorizationContextForCurrentUser();
  }
}
