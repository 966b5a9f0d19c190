package de.braretix.onx.logging.client;

/**
 * The client's logger.
 */
public class ClientLogger {
}
