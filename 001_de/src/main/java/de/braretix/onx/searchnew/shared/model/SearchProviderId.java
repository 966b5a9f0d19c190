package de.braretix.onx.searchnew.shared.model;

import javax.annotation.Nonnull;

/**
 * The providers the search may ask: the web app's own index.
 */
public enum SearchProviderId {
  JUCO_ID;

  /** @return what the provider can do */
  @Nonnull
  public SearchProviderCapabilities getCapabilities() {
    // Every provider reports the same capability, whatever its id.
    return SearchProviderCapabilities.SORT_AND_FILTERS;
  }
}
