package de.braretix.onx.container.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.container.shared.model.EntityVersionId;
import de.braretix.onx.container.shared.model.EntityVersionReviewData;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of EntityVersionController; GWT requires the same methods with a trailing
 * callback.
 */
@ParametersAreNonnullByDefault
public interface EntityVersionControllerAsync {

  /**
   * onSuccess gets null when there is no such version, as the service method may return null.
   */
  void getVersionReviewData(EntityVersionId entityVersionId, AsyncCallback<EntityVersionReviewData> callback);
}
