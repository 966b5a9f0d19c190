package de.braretix.gwt.requestcollect.client;

/**
 * The control of the client's shared request collector.
 */
public class RequestCollectorControl {
}
