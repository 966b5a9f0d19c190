package de.braretix.onx.contentbuttons.presentation.client;

/**
 * The client factory of the content buttons.
 */
public class ContentButtonsClientFactory {
}
