/*
 * Unchecked exception for a duplicate message id. The id stays available through getChatMessageId,
 * and the exception text includes the id's toString.
 */
package de.braretix.onx.common.integration.persistence;

import javax.annotation.Nonnull;

import de.braretix.onx.message.shared.model.ChatMessageId;

/**
 * A message with the id the client chose exists already.
 */
public class DBMessageAlreadyExists extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final ChatMessageId _chatMessageId;

  public DBMessageAlreadyExists(@Nonnull final ChatMessageId chatMessageId) {
    super("Message exists already: " + chatMessageId);
    _chatMessageId = chatMessageId;
  }

  @Nonnull
  public ChatMessageId getChatMessageId() {
    return _chatMessageId;
  }
}
