package de.braretix.onx.person.presentation.server;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.person.presentation.shared.PersonController;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;

import java.util.Arrays;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Server side of the persons' RPC ({@code /rpc/person}), on the person table and the caller's
 * authorization context, fetched per call.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonControllerImpl implements PersonController {

  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final PersonService _personService;
  private final PasswordEncoder _passwordEncoder;

  @Autowired
  public PersonControllerImpl(final SessionAuthorizationContextProvider authorizationContextProvider,
      final PersonService personService, final PasswordEncoder passwordEncoder) {
    _authorizationContextProvider = authorizationContextProvider;
    _personService = personService;
    _passwordEncoder = passwordEncoder;
  }

  private AuthorizationContext authCtx() {
    return _authorizationContextProvider.getAuthorizationContextForCurrentUser();
  }

  // --- account settings ---

  @Override
  public ProfileSettings getProfileSettings(final PersonId personId) {
    final AuthorizationContext authCtx = authCtx();
    final ProfileId profileId = personId.asProfileId();
    authCtx.check(profileId, StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS);
    final DBPerson person = _personService.getPersonByIdNotNull(personId);
    final ImmutableSet<StaticAction> may = Arrays.stream(StaticAction.values())
        .filter(action -> mayOn(authCtx, profileId, action)).collect(ImmutableSet.toImmutableSet());
    return new ProfileSettings(may, !person.isDeleted() && !person.getEmail().isEmpty(),
        _personService.countMobileDevices(personId));
  }

  @Override
  public void deletePerson(final PersonId personId, final String password) {
    final AuthorizationContext authCtx = authCtx();
    if (password.isEmpty()) {
      authCtx.check(StaticAction.ADMIN_PERSON_DELETE_WITHOUT_PASSWORD);
    } else {
      authCtx.check(personId.asProfileId(), StaticAction.PERSON_DELETE);
      if (!personId.equals(authCtx.getUserId())) {
        throw new PermissionDeniedException("not allowed: " + StaticAction.PERSON_DELETE + " on " + personId);
      }
      final String passwordHash = _personService.getPersonByIdNotNull(personId).getPasswordHash();
      if (passwordHash == null || !_passwordEncoder.matches(password, passwordHash)) {
        throw new PermissionDeniedException("wrong password");
      }
    }
    _personService.deletePerson(personId);
  }

  private static boolean mayOn(final AuthorizationContext authCtx, final ProfileId profileId,
      final StaticAction action) {
    try {
      authCtx.check(profileId, action);
      return true;
    } catch (PermissionDeniedException e) {
      return false;
    }
  }

  // --- end of account settings ---
}
