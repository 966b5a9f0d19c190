package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the contacts, which is not in this web app.
 */
public final class FriendsHandler extends MissingPageHandler {

  public static final FriendsHandler INSTANCE = new FriendsHandler();

  private FriendsHandler() {
  }
}
