/*
 * A CONVERSATION_TITLE_CHANGED message holding both titles, so a text can show the change, for
 * example from "Plans" to "Plans 2".
 */
package de.braretix.onx.chat.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * The sender changed the chat's title.
 */
@ParametersAreNonnullByDefault
public class ConversationTitleChangedChatMessage extends ChatMessage {

  private final String _oldTitle;
  private final String _newTitle;

  public ConversationTitleChangedChatMessage(final ChatMessageId id, final ConversationId conversationId,
      final PersonId sentFrom, final DateTime createDate, final DateTime modifyDate, final String oldTitle,
      final String newTitle) {
    super(id, ChatMessageType.CONVERSATION_TITLE_CHANGED, conversationId, sentFrom, createDate, modifyDate);
    _oldTitle = oldTitle;
    _newTitle = newTitle;
  }

  @Nonnull
  public String getOldTitle() {
    return _oldTitle;
  }

  @Nonnull
  public String getNewTitle() {
    return _newTitle;
  }
}
