/*
 * Base of all chat messages, holding the id, type, chat, sender and both timestamps that every
 * kind shares. Subclasses add their payload, and most fix their type in the super call.
 * ChatMessageType.transform can then dispatch on the stored type.
 */
package de.braretix.onx.chat.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * A message of a chat; the kinds with more data extend it.
 */
@ParametersAreNonnullByDefault
public class ChatMessage {

  private final ChatMessageId _id;
  /**
   * The type is stored, not derived from the runtime class. For AffectedParticipantsChatMessage it
   * is whatever the caller passed.
   */
  private final ChatMessageType _type;
  private final ConversationId _conversationId;
  private final PersonId _sentFrom;
  private final DateTime _createDate;
  private final DateTime _modifyDate;

  public ChatMessage(final ChatMessageId id, final ChatMessageType type, final ConversationId conversationId,
      final PersonId sentFrom, final DateTime createDate, final DateTime modifyDate) {
    _id = id;
    _type = type;
    _conversationId = conversationId;
    _sentFrom = sentFrom;
    _createDate = createDate;
    _modifyDate = modifyDate;
  }

  @Nonnull
  public ChatMessageId getId() {
    return _id;
  }

  @Nonnull
  public ChatMessageType getType() {
    return _type;
  }

  @Nonnull
  public ConversationId getConversationId() {
    return _conversationId;
  }

  @Nonnull
  public PersonId getSentFrom() {
    return _sentFrom;
  }

  @Nonnull
  public DateTime getCreateDate() {
    return _createDate;
  }

  @Nonnull
  public DateTime getModifyDate() {
    return _modifyDate;
  }

  @Override
  public String toString() {
    // Uses the runtime class name, so a text message prints as TextChatMessage(<id>, CHAT_MESSAGE,
    // <chat id>). The sender and dates are left out.
    return getClass().getSimpleName() + "(" + _id + ", " + _type + ", " + _conversationId + ")";
  }
}
