package de.braretix.onx.common.presentation.client.ui;

/**
 * The client factory of the common widgets.
 */
public class CommonClientFactory {
}
