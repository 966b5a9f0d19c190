package de.braretix.onx.chat.shared.model;

/**
 * Whether a person is connected to the chat server (ejabberd); UNKNOWN when that cannot be told.
 */
public enum JabberPresence {
  ONLINE,
  OFFLINE,
  /**
   * Differs from OFFLINE: the presence could not be determined.
   */
  UNKNOWN
}
