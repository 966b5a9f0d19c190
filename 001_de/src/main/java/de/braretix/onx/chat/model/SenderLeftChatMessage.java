package de.braretix.onx.chat.model;

import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * The sender left the chat.
 */
@ParametersAreNonnullByDefault
public class SenderLeftChatMessage extends ChatMessage {

  /**
   * False when leaving took the sender out of the chat entirely.
   */
  private final boolean _senderIsStayingInUserGroup;

  public SenderLeftChatMessage(final ChatMessageId id, final ConversationId conversationId, final PersonId sentFrom,
      final DateTime createDate, final DateTime modifyDate, final boolean senderIsStayingInUserGroup) {
    // The type is always LEFT_CONVERSATION, and the sender is the one who left.
    super(id, ChatMessageType.LEFT_CONVERSATION, conversationId, sentFrom, createDate, modifyDate);
    _senderIsStayingInUserGroup = senderIsStayingInUserGroup;
  }

  /** True when the sender stays in the chat through one of its user groups. */
  public boolean getSenderIsStayingInUserGroup() {
    return _senderIsStayingInUserGroup;
  }
}
