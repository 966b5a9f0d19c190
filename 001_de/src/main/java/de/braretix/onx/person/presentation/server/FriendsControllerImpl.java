/*
 * Checks each contact request of the caller against their rights and their current relation to the
 * other person, then changes that relation through the contact service. Relations are read from
 * the caller's side: INVITED means the caller invited the person, INVITED_BY that the person
 * invited the caller, and CONTACTS an accepted invitation. Each method runs in a transaction and
 * throws before any change when a rule fails.
 */
package de.braretix.onx.person.presentation.server;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.person.business.ContactService;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.business.ContactService.Relation;
import de.braretix.onx.person.presentation.shared.FriendsController;

/**
 * Server side of the contacts' RPC: the caller invites, answers invitations and ends contacts, on
 * the contact table.
 */
@Service
@ParametersAreNonnullByDefault
public class FriendsControllerImpl implements FriendsController {

  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final PersonService _personService;
  private final ContactService _contactService;

  @Autowired
  public FriendsControllerImpl(final SessionAuthorizationContextProvider authorizationContextProvider,
      final PersonService personService, final ContactService contactService) {
    _authorizationContextProvider = authorizationContextProvider;
    _personService = personService;
    _contactService = contactService;
  }

  @Override
  @Transactional
  public void inviteAsFriend(final PersonId personId, @Nullable final String message) {
    final AuthorizationContext authCtx = authCtx();
    authCtx.check(StaticAction.PERSON_ADD_CONTACT);
    final PersonId userId = authCtx.getUserId();
    // getVisiblePerson is tested first, so an unknown, deleted or foreign-tenant id gives
    // InvalidIdServiceException. Otherwise the person must be active, must not be the caller, and
    // must have no relation to the caller yet. This refuses a second invitation, an invitation
    // back to one's inviter, and an invitation to an existing contact.
    if (!PersonControllerImpl.getVisiblePerson(_personService, authCtx, personId).isActive() || userId.equals(personId)
        || _contactService.getRelation(userId, personId) != Relation.NONE) {
      throw new PermissionDeniedException("may not invite " + personId);
    }
    _contactService.invite(userId, personId, message);
  }

  @Override
  @Transactional
  public void acceptInvitation(final PersonId personId) {
    final PersonId userId = authCtx().getUserId();
    // No action right is checked here; being the invited one is enough.
    requireRelation(userId, personId, Relation.INVITED_BY);
    // The inviter comes first and the invitee second, the same order that invite uses.
    _contactService.accept(personId, userId);
  }

  @Override
  @Transactional
  public void declineInvitation(final PersonId personId) {
    final AuthorizationContext authCtx = authCtx();
    final PersonId userId = authCtx.getUserId();
    final Relation relation = _contactService.getRelation(userId, personId);
    // Taking back the caller's own invitation needs PERSON_REMOVE_INVITATION, while declining a
    // received one needs no right. NONE and CONTACTS are refused, so this method never ends a
    // contact.
    if (relation == Relation.INVITED) {
      authCtx.check(StaticAction.PERSON_REMOVE_INVITATION);
    } else if (relation != Relation.INVITED_BY) {
      throw new PermissionDeniedException("no invitation between " + userId + " and " + personId);
    }
    // Both cases call remove with the caller's id first.
    _contactService.remove(userId, personId);
  }

  @Override
  @Transactional
  public void removeFriend(final PersonId personId) {
    final AuthorizationContext authCtx = authCtx();
    authCtx.check(StaticAction.PERSON_REMOVE_CONTACT);
    final PersonId userId = authCtx.getUserId();
    // Only an accepted contact can be ended here; an open invitation goes through
    // declineInvitation.
    requireRelation(userId, personId, Relation.CONTACTS);
    _contactService.remove(userId, personId);
  }

  private void requireRelation(final PersonId userId, final PersonId personId, final Relation relation) {
    // The relation must match exactly; for example, requiring CONTACTS fails when the relation is
    // INVITED.
    if (_contactService.getRelation(userId, personId) != relation) {
      throw new PermissionDeniedException("not " + relation + ": " + userId + " and " + personId);
    }
  }

  private AuthorizationContext authCtx() {
    // The context is fetched anew on each call, so every method acts for the user of the current
    // request.
    return _authorizationContextProvider.getAuthorizationContextForCurrentUser();
  }
}
