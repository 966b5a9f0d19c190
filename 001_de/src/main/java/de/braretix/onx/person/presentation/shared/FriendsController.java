package de.braretix.onx.person.presentation.shared;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The caller's contacts ({@code /rpc/friends}): invitations between two persons and the contacts
 * that accepted ones make.
 */
@GWTRequestMapping("/friends")
@ParametersAreNonnullByDefault
public interface FriendsController extends RemoteService {

  /** Kept equal to the GWTRequestMapping value above. */
  String URL = "/friends";

  /** Invites the person to be the caller's contact (PERSON_ADD_CONTACT), with an optional message. */
  void inviteAsFriend(PersonId personId, @Nullable String message) throws ServiceException;

  /** Accepts the person's invitation to the caller: they are contacts. */
  void acceptInvitation(PersonId personId) throws ServiceException;

  /** Declines the person's invitation to the caller, or takes back the caller's to the person. */
  void declineInvitation(PersonId personId) throws ServiceException;

  /** Ends the contact between the caller and the person (PERSON_REMOVE_CONTACT). */
  void removeFriend(PersonId personId) throws ServiceException;
}
