package de.braretix.onx.container.presentation.client;

/**
 * The client factory of the entities.
 */
public class EntityClientFactory {
}
