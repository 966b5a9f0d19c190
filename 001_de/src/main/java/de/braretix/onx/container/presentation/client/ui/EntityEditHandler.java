package de.braretix.onx.container.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the configuration of an entity, which is not in this web app.
 */
public final class EntityEditHandler extends MissingPageHandler {

  /**
   * The client factory is accepted but neither kept nor used.
   */
  public EntityEditHandler(final ClientFactory clientFactory) {
  }
}
