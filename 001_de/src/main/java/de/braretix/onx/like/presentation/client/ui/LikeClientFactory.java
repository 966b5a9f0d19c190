package de.braretix.onx.like.presentation.client.ui;

/**
 * The client factory of the likes.
 */
public class LikeClientFactory {
}
