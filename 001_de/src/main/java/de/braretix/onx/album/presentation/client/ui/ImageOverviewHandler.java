package de.braretix.onx.album.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the image, which is not in this web app.
 */
public final class ImageOverviewHandler extends MissingPageHandler {

  /**
   * The one shared instance; the private constructor keeps it the only one.
   */
  public static final ImageOverviewHandler INSTANCE = new ImageOverviewHandler();

  private ImageOverviewHandler() {
  }
}
