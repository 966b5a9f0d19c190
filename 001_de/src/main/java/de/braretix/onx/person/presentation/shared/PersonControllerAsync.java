/*
 * Client-side asynchronous form of the person RPC, used for account settings, deletion and profile
 * actions. Each method takes the server method's arguments with an added trailing callback, which
 * gets the result or the failure the server raised.
 */
package de.braretix.onx.person.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.PersonDetailsModel;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of {@link PersonController}.
 */
@ParametersAreNonnullByDefault
public interface PersonControllerAsync {

  // the account settings
  void getProfileSettings(PersonId personId, AsyncCallback<ProfileSettings> callback);

  /**
   * An empty password requests an administrator's deletion of another person; a non-empty one must
   * be the caller's own.
   */
  void deletePerson(PersonId personId, String password, AsyncCallback<Void> callback);

  // the profile and its options

  void getPersonDetailsModelById(PersonId personId, AsyncCallback<PersonDetailsModel> callback);

  /**
   * True activates the account and false deactivates it; the callback gets no value.
   */
  void setActivated(PersonId personId, boolean activated, AsyncCallback<Void> callback);

  /**
   * True blocks and false unblocks.
   */
  void setBlocked(PersonId personId, boolean blocked, AsyncCallback<Void> callback);
}
