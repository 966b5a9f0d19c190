package de.braretix.onx.common.presentation.client.ui;

/**
 * Helps with the client's popups.
 */
public class PopupHelper {
}
