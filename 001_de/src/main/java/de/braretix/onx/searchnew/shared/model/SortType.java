package de.braretix.onx.searchnew.shared.model;

/**
 * The orders of search results and suggestions.
 */
public enum SortType {
  RELEVANCE,
  ALPHABETICAL,
  TIME_ASCENDING,
  EXPIRATION_DATE
}
