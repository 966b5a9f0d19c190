/*
 * A CHAT_MESSAGE carrying the text a person wrote, with the type fixed in the constructor.
 */
package de.braretix.onx.chat.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * A text that a person wrote.
 */
@ParametersAreNonnullByDefault
public class TextChatMessage extends ChatMessage {

  /**
   * Stored as given: this class neither trims nor limits it, and the non-null default rules out
   * null.
   */
  private final String _message;

  public TextChatMessage(final ChatMessageId id, final ConversationId conversationId, final PersonId sentFrom,
      final DateTime createDate, final DateTime modifyDate, final String message) {
    super(id, ChatMessageType.CHAT_MESSAGE, conversationId, sentFrom, createDate, modifyDate);
    _message = message;
  }

  @Nonnull
  public String getMessage() {
    return _message;
  }
}
