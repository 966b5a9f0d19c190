package de.braretix.onx.message.shared.model;

/**
 * The kinds of chats.
 */
public enum ConversationType {
  /**
   * A chat between two persons; every other chat is MULTI_USER_CHAT.
   */
  ONE_ON_ONE,
  MULTI_USER_CHAT
}
