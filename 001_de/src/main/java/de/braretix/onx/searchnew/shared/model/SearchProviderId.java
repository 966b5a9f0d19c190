package de.braretix.onx.searchnew.shared.model;

/**
 * The search engine that answers a search.
 */
public enum SearchProviderId {
  /** The platform's own search. */
  JUCO_ID
}
