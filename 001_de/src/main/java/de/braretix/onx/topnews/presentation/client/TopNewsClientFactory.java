package de.braretix.onx.topnews.presentation.client;

/**
 * The client factory of the top news.
 */
public class TopNewsClientFactory {
}
