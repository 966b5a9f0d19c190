package de.braretix.onx.searchnew.shared.model;

/**
 * Which facets (counts of the results by kind) a search computes.
 */
public enum StaticSearchFacetParameters {
  /** Those of the search page. */
  DEFAULT_FACETS
}
