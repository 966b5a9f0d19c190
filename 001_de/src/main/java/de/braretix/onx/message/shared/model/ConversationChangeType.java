package de.braretix.onx.message.shared.model;

/**
 * What changed for a person in a chat: they left it (or were removed, or it was deleted).
 */
public enum ConversationChangeType {
  /**
   * One value covers leaving the chat, being removed from it, and deletion of the chat alike.
   */
  LEFT
}
