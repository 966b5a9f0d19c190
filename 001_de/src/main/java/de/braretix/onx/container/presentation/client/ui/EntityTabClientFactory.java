package de.braretix.onx.container.presentation.client.ui;

/**
 * The client factory of the entity tabs.
 */
public class EntityTabClientFactory {
}
