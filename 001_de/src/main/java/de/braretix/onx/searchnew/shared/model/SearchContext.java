package de.braretix.onx.searchnew.shared.model;

/**
 * Whose content a search looks through.
 */
public enum SearchContext {
  /** What the user takes part in. */
  MY_CONTENT,
  /** Everything the user may read. */
  ALL
}
