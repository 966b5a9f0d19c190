package de.braretix.onx.searchnew.shared.model;

/**
 * Visits only the web app's own badges: an outside provider's entry gives null.
 */
public abstract class JucoOnlySearchResultVisitor<R> implements FederatedSearchResultEntryVisitor<R> {

  @Override
  public R visitOpenSearchResultEntry(final OpenSearchResultEntry entry) {
    // Callers must handle null for every entry from an outside provider.
    return null;
  }
}
