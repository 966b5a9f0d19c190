package de.braretix.onx.administration.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the design of the default entity (administration), which is not in this web app.
 */
public final class AdministrationHandler extends MissingPageHandler {

  /**
   * The one shared instance; the private constructor keeps it the only one.
   */
  public static final AdministrationHandler INSTANCE = new AdministrationHandler();

  private AdministrationHandler() {
  }
}
