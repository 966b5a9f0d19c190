package de.braretix.onx.searchnew.shared.model;

/**
 * Visits the kinds of {@link FederatedSearchResultEntry}.
 */
public interface FederatedSearchResultEntryVisitor<R> {

  R visitSearchResultBadgeModel(SearchResultBadgeModel<?, ?> badge);

  /**
   * Entries from outside providers; JucoOnlySearchResultVisitor answers null here.
   */
  R visitOpenSearchResultEntry(OpenSearchResultEntry entry);
}
