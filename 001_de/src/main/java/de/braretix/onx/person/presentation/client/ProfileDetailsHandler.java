package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the profile of a person, which the web app does not show yet.
 */
public final class ProfileDetailsHandler extends MissingPageHandler {

  public static final ProfileDetailsHandler INSTANCE = new ProfileDetailsHandler();

  private ProfileDetailsHandler() {
  }
}
