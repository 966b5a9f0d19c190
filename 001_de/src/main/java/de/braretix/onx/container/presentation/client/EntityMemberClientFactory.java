package de.braretix.onx.container.presentation.client;

/**
 * The client factory of the entity members.
 */
public class EntityMemberClientFactory {
}
