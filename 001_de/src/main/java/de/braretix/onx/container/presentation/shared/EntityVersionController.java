package de.braretix.onx.container.presentation.shared;

import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.container.shared.model.EntityVersionId;
import de.braretix.onx.container.shared.model.EntityVersionReviewData;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The entity-version service. The mapping must match URL, which the client passes to
 * setRemoteServiceUrl. The web app keeps no entity versions, so nothing serves it here.
 */
@GWTRequestMapping("/entityVersion")
@ParametersAreNonnullByDefault
public interface EntityVersionController extends RemoteService {

  /**
   * Kept equal to the GWTRequestMapping value above.
   */
  String URL = "/entityVersion";

  /**
   * @return what the review popups show of the version, or null when there is no such version
   */
  @CheckForNull
  EntityVersionReviewData getVersionReviewData(EntityVersionId entityVersionId);
}
