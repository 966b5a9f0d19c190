package de.braretix.onx.common.presentation.client.ui;

/**
 * The client factory of the components.
 */
public class ComponentClientFactory {
}
