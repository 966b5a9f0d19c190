package de.braretix.onx.container.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the drafts of the entities of the signed-in user, which is not in this web app.
 */
public final class MyEntityDraftsHandler extends MissingPageHandler {

  public static final MyEntityDraftsHandler INSTANCE = new MyEntityDraftsHandler();

  /**
   * Private: the shared INSTANCE is the only instance.
   */
  private MyEntityDraftsHandler() {
  }
}
