package de.braretix.onx.common.presentation.client.events;

/**
 * An event of the client, handed to the listeners of its class by the {@link EventManager}.
 */
public interface ClientEvent {
}
