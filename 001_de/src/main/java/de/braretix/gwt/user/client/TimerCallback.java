package de.braretix.gwt.user.client;

/**
 * What a timer of the client factory runs.
 */
public interface TimerCallback {
}
