package de.braretix.onx.person.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of PersonController; GWT requires the same methods with a trailing callback.
 */
@ParametersAreNonnullByDefault
public interface PersonControllerAsync {

  // --- account settings ---

  void getProfileSettings(PersonId personId, AsyncCallback<ProfileSettings> callback);

  void deletePerson(PersonId personId, String password, AsyncCallback<Void> callback);

  // --- end of account settings ---
}
