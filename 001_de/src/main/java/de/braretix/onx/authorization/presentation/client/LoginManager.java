package de.braretix.onx.authorization.presentation.client;

import de.braretix.onx.common.shared.model.PersonId;

/**
 * Knows who is signed in.
 */
public interface LoginManager {

  /**
   * Told whether someone is signed in.
   */
  interface LoginCallback {
    /**
     * Called with the signed-in person's id.
     */
    void isLoggedIn(PersonId personId);

    /**
     * Called when no one is signed in.
     */
    void isNotLoggedIn();
  }
}
