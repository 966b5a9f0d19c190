/*
 * Singleton event signalling that the chat bar was opened; it carries no data.
 */
package de.braretix.onx.conversation.presentation.client.events;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

public enum ChatBarOpenedEvent implements ClientEvent {

	INSTANCE

}
