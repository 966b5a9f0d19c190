package de.braretix.onx.message.model;

/**
 * Which messages to load from an offset on.
 */
public enum MessageLoadDirection {
  /**
   * The only direction: messages older than the offset are loaded.
   */
  LOAD_OLDER_MESSAGES
}
