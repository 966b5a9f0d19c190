/*
 * Binds one stored ChatAttachment to a message whose type is always ATTACHMENT_CHAT_MESSAGE, so
 * readers reach the file's name, size and image dimensions through getAttachment.
 */
package de.braretix.onx.chat.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * A file that a person sent.
 */
@ParametersAreNonnullByDefault
public class AttachmentChatMessage extends ChatMessage {

  private final ChatAttachment _attachment;

  public AttachmentChatMessage(final ChatMessageId id, final ConversationId conversationId, final PersonId sentFrom,
      final DateTime createDate, final DateTime modifyDate, final ChatAttachment attachment) {
    // The type is fixed here rather than passed in, so an instance can never carry another type.
    super(id, ChatMessageType.ATTACHMENT_CHAT_MESSAGE, conversationId, sentFrom, createDate, modifyDate);
    _attachment = attachment;
  }

  @Nonnull
  public ChatAttachment getAttachment() {
    return _attachment;
  }
}
