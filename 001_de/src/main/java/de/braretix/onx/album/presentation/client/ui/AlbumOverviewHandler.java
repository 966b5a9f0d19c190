package de.braretix.onx.album.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the album, which is not in this web app.
 */
public final class AlbumOverviewHandler extends MissingPageHandler {

  /**
   * Built with the client factory rather than kept as one shared instance.
   */
  public AlbumOverviewHandler(final ClientFactory clientFactory) {
  }
}
