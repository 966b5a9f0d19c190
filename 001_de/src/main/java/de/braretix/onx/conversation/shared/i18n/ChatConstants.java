package de.braretix.onx.conversation.shared.i18n;

/**
 * Texts of the chats.
 */
public interface ChatConstants {

  /**
   * Each method returns one text shown on the chat pages.
   */
  String chat();

  String messages();

  String participants();
}
