package de.braretix.gwt.user.client;

/**
 * The control of a timer that the client factory creates.
 */
public class TimerControl {
}
