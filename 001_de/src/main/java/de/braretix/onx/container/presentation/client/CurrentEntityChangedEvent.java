/*
 * Declares a single-constant enum that serves as a stateless client event; INSTANCE is its only
 * value.
 */
package de.braretix.onx.container.presentation.client;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

public enum CurrentEntityChangedEvent implements ClientEvent {
  INSTANCE

}
