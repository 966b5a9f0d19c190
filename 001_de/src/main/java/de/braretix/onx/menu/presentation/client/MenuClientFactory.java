package de.braretix.onx.menu.presentation.client;

/**
 * The client factory of the menu.
 */
public class MenuClientFactory {
}
