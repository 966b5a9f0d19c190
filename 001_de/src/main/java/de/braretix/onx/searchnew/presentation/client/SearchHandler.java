package de.braretix.onx.searchnew.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the search results, which the web app does not show yet.
 */
public final class SearchHandler extends MissingPageHandler {

  public SearchHandler(final ClientFactory clientFactory) {
  }
}
