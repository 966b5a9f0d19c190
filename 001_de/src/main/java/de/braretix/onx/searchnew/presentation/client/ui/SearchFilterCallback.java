package de.braretix.onx.searchnew.presentation.client.ui;

import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchResult;

/**
 * A search's filters, told of its parameters and its results.
 */
public interface SearchFilterCallback {

  /** Whether the provider of the results supports sorting and filters. */
  void setFilterSupported(boolean supported);

  /**
   * Called with the search's parameters each time they change, so the filters can show them.
   */
  void onSearchParametersChanged(SearchParameters parameters);

  void onSearchResult(SearchResult<FederatedSearchResultEntry> result);
}
