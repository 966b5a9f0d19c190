/*
 * A CONVERSATION_CREATED message carrying the chat's title at creation, or null when the chat had
 * none.
 */
package de.braretix.onx.chat.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * The sender created the chat, with a title or without.
 */
@ParametersAreNonnullByDefault
public class ConversationCreatedChatMessage extends ChatMessage {

  @Nullable
  private final String _title;

  public ConversationCreatedChatMessage(final ChatMessageId id, final ConversationId conversationId,
      final PersonId sentFrom, final DateTime createDate, final DateTime modifyDate, @Nullable final String title) {
    super(id, ChatMessageType.CONVERSATION_CREATED, conversationId, sentFrom, createDate, modifyDate);
    _title = title;
  }

  @CheckForNull
  public String getTitle() {
    return _title;
  }
}
