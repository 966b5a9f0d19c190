package de.braretix.onx.searchnew.shared.model;

/**
 * What a user did with a search or one of its results (learn-to-rank feedback and tracking).
 */
public enum SearchTrackingAction {
  /**
   * The only action on the search as a whole; the others concern a single result.
   */
  USER_PERFORM_SEARCH,
  USER_OPEN_RESULT,
  USER_UP_VOTE,
  USER_DOWN_VOTE
}
