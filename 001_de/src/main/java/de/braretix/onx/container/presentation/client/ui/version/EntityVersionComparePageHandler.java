package de.braretix.onx.container.presentation.client.ui.version;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the comparison of two versions of an entity, which is not in this web app.
 */
public final class EntityVersionComparePageHandler extends MissingPageHandler {

  /**
   * The client factory goes unused; MissingPageHandler's no-argument constructor runs implicitly.
   */
  public EntityVersionComparePageHandler(final ClientFactory clientFactory) {
  }
}
