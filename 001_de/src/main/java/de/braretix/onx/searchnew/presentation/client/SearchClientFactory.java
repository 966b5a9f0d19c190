package de.braretix.onx.searchnew.presentation.client;

/**
 * The client factory of the search.
 */
public class SearchClientFactory {
}
