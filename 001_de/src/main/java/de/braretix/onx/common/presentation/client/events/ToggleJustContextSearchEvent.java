package de.braretix.onx.common.presentation.client.events;

/**
 * Opens or closes the context search of the page.
 */
public class ToggleJustContextSearchEvent implements ClientEvent {

  private final boolean _open;

  public ToggleJustContextSearchEvent(final boolean open) {
    _open = open;
  }

  /**
   * True opens the context search, false closes it.
   */
  public boolean isOpen() {
    return _open;
  }
}
