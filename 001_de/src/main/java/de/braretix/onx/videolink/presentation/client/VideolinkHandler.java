package de.braretix.onx.videolink.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the video, which is not in this web app.
 */
public final class VideolinkHandler extends MissingPageHandler {

  /**
   * The only instance. The private constructor stops any other from being made.
   */
  public static final VideolinkHandler INSTANCE = new VideolinkHandler();

  private VideolinkHandler() {
  }
}
