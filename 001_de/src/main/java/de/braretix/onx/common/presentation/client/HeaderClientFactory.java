package de.braretix.onx.common.presentation.client;

/**
 * The client factory of the header.
 */
public class HeaderClientFactory {
}
