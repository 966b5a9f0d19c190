package de.braretix.onx.common.presentation.client.ui.overlaynotifications;

/**
 * The client factory of the overlay notifications.
 */
public class OverlayNotificationClientFactory {
}
