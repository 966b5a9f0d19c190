package de.braretix.onx.common.presentation.client.ui.personpopup;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

/**
 * The person popups (a person's card shown over a page). The web app has none, so only their
 * closing event is here, which the profile options fire after an action.
 */
public final class PersonPopupManager {

  /**
   * Only holds the event and is never instantiated.
   */
  private PersonPopupManager() {
  }

  /** Asks the open person popup to close. */
  public static final class ClosePersonPopupEvent implements ClientEvent {

    /**
     * One shared instance. The private constructor ensures every close event is this same object.
     */
    public static final ClosePersonPopupEvent INSTANCE = new ClosePersonPopupEvent();

    private ClosePersonPopupEvent() {
    }
  }
}
