package de.braretix.onx.visibility.presentation.client;

/**
 * The client factory of the visibility settings.
 */
public class VisibilityClientFactory {
}
