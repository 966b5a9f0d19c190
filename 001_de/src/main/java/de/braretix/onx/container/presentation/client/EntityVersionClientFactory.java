package de.braretix.onx.container.presentation.client;

import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;

import de.braretix.onx.container.presentation.shared.EntityVersionController;
import de.braretix.onx.container.presentation.shared.EntityVersionControllerAsync;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Hands out the client of the entity-version service.
 */
@ParametersAreNonnullByDefault
public class EntityVersionClientFactory {

  /**
   * Created once per factory, so every controller() call hands out the same proxy.
   */
  private final EntityVersionControllerAsync _controller;

  /**
   * Each factory creates its own proxy. Sharing one factory is what shares the proxy.
   */
  public EntityVersionClientFactory() {
    _controller = (EntityVersionControllerAsync) GWT.create(EntityVersionController.class);
    // The endpoint must be set before any call, or requests go to the default GWT service path
    // instead of EntityVersionController.URL.
    UrlUtil.setRemoteServiceUrl(_controller, EntityVersionController.URL);
  }

  @Nonnull
  public EntityVersionControllerAsync controller() {
    // The same proxy on every call, already pointed at EntityVersionController.URL.
    return _controller;
  }
}
