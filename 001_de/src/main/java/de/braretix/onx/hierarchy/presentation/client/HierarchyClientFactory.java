package de.braretix.onx.hierarchy.presentation.client;

/**
 * The client factory of the entity hierarchy.
 */
public class HierarchyClientFactory {
}
