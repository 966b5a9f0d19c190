package de.braretix.onx.person.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.PersonDetailsModel;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of {@link PersonController}.
 */
@ParametersAreNonnullByDefault
public interface PersonControllerAsync {

  // the profile and its options

  void getPersonDetailsModelById(PersonId personId, AsyncCallback<PersonDetailsModel> callback);

  void setActivated(PersonId personId, boolean activated, AsyncCallback<Void> callback);

  void setBlocked(PersonId personId, boolean blocked, AsyncCallback<Void> callback);

  void deletePersonWithoutPassword(PersonId personId, AsyncCallback<Void> callback);
}
