package de.braretix.onx.searchnew.shared.model;

/**
 * Keeps the profiles one may chat with: the active ones.
 */
public enum ChatUserSubFilter implements SubFilter {
  /**
   * The only constant: applying the filter has no further options to choose.
   */
  CHAT_USER
}
