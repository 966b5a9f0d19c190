package de.braretix.onx.polling.presentation.client;

/**
 * The client factory of the polling.
 */
public class PollingClientFactory {
}
