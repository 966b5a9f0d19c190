package de.braretix.onx.license.presentation.client;

/**
 * The client factory of the licence.
 */
public class LicenseClientFactory {
}
