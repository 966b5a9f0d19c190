package com.ellebex.toro.common.shared.i18n;

import de.braretix.onx.searchnew.shared.model.SearchProviderId;

/**
 * Texts of a search provider ({0} the provider, {1} the query).
 */
public interface SearchProviderConstants {

  /**
   * The query arrives already escaped, as escapedText.
   */
  String noResultsForProvider(SearchProviderId provider, String escapedText);

  String emptyQueryNotSupported(SearchProviderId provider);
}
