/*
 * Client-side asynchronous calls for a person's contacts: invite, accept or decline an invitation,
 * and remove a contact, each reporting completion through its callback with no value.
 */
package de.braretix.onx.person.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of {@link FriendsController}.
 */
@ParametersAreNonnullByDefault
public interface FriendsControllerAsync {

  /**
   * The message may be null.
   */
  void inviteAsFriend(PersonId personId, @Nullable String message, AsyncCallback<Void> callback);

  void acceptInvitation(PersonId personId, AsyncCallback<Void> callback);

  void declineInvitation(PersonId personId, AsyncCallback<Void> callback);

  void removeFriend(PersonId personId, AsyncCallback<Void> callback);
}
