package de.braretix.onx.container.presentation.client;

/**
 * The client factory of the entity recommendations.
 */
public class EntityRecommendationClientFactory {
}
