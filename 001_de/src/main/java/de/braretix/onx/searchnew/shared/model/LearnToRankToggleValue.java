package de.braretix.onx.searchnew.shared.model;

/**
 * Whether the search's learn-to-rank takes the users' feedback (setting search.learnToRank).
 */
public enum LearnToRankToggleValue {
  /**
   * Only two states; no value stands for an unset setting.
   */
  ENABLED,
  DISABLED
}
