/*
 * Wraps the result of an outside search provider so it can travel as a client event to whoever
 * listens for provider answers; the result is kept as given and not copied.
 */
package de.braretix.onx.searchnew.presentation.client;

import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.SearchResult;

/**
 * An outside search provider answered.
 */
public class SearchProviderResultEvent implements ClientEvent {

  private final SearchResult<FederatedSearchResultEntry> _result;

  public SearchProviderResultEvent(final SearchResult<FederatedSearchResultEntry> result) {
    _result = result;
  }

  public SearchResult<FederatedSearchResultEntry> getResult() {
    return _result;
  }
}
