package de.braretix.onx.wikieditor.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the versions of a wiki page, which is not in this web app.
 */
public final class WikiVersionsHandler extends MissingPageHandler {

  /**
   * All behaviour comes from MissingPageHandler. The client factory is not stored.
   */
  public WikiVersionsHandler(final ClientFactory clientFactory) {
  }
}
