package de.braretix.onx.administration.presentation.client;

/**
 * The client factory of the administration pages.
 */
public class AdministrationClientFactory {
}
