package de.braretix.onx.multiwiki.presentation.client;

/**
 * The client factory of the wikis.
 */
public class MultiWikiClientFactory {
}
