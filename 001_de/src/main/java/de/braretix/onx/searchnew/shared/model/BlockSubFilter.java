package de.braretix.onx.searchnew.shared.model;

/**
 * Leaves out blocked profiles.
 */
public enum BlockSubFilter implements SubFilter {
  /**
   * The only constant, so the filter has no further options.
   */
  NON_BLOCKED
}
