package de.braretix.onx.common.business.events;

/**
 * Marks the beans that react to server events (theme updates, reloads).
 */
public interface ServerEventHandler {
}
