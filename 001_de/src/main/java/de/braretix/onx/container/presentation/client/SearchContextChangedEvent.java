package de.braretix.onx.container.presentation.client;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

/**
 * The context of the search (the page) changed.
 */
public enum SearchContextChangedEvent implements ClientEvent {
  /**
   * A single instance, since the event carries no data.
   */
  INSTANCE
}
