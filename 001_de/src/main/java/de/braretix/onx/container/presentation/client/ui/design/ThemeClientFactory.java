package de.braretix.onx.container.presentation.client.ui.design;

/**
 * The client factory of the themes.
 */
public class ThemeClientFactory {
}
