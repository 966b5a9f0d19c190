package de.braretix.onx.videolink.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the videos, which is not in this web app.
 */
public final class VideolinkListHandler extends MissingPageHandler {

  /**
   * All behaviour comes from MissingPageHandler. The client factory is not stored.
   */
  public VideolinkListHandler(final ClientFactory clientFactory) {
  }
}
