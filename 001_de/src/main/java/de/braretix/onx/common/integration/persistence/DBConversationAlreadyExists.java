package de.braretix.onx.common.integration.persistence;

import javax.annotation.Nonnull;

import de.braretix.onx.message.shared.model.ConversationId;

/**
 * The chat to be created exists already: the one-on-one chat of the two people, or the chat with
 * the id the client chose.
 */
public class DBConversationAlreadyExists extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The existing chat's id, readable by whoever catches this exception.
   */
  private final ConversationId _conversationId;

  public DBConversationAlreadyExists(@Nonnull final ConversationId conversationId) {
    // Unchecked, so it passes through callers that do not declare it.
    super("Conversation exists already: " + conversationId);
    _conversationId = conversationId;
  }

  @Nonnull
  public ConversationId getConversationId() {
    return _conversationId;
  }
}
