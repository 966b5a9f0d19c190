package de.braretix.onx.searchnew.shared.model;

/**
 * What a search provider can do.
 */
public enum SearchProviderCapabilities {
  SORT_AND_FILTERS;

  public boolean doesSupportSortAndFilters() {
    // SORT_AND_FILTERS is the sole constant, so this is always true.
    return this == SORT_AND_FILTERS;
  }
}
