/*
 * Turns message-service conversations, chat messages, attachments and settings into the chat API's
 * model objects. For chat lists it fetches unread counts and the latest message for all
 * conversation ids in two batch calls, then converts each conversation. A single conversation goes
 * through the same path with a one-element id set. Each conversation is dispatched by type to a
 * multi-user or a one-on-one builder. Missing read data becomes zero unread messages and no read
 * date, and a missing teaser message becomes a null teaser text.
 */
package de.braretix.chat.api.service;

import com.google.common.collect.ImmutableSet;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.Chat;
import de.braretix.chat.api.model.ChatSettings;
import de.braretix.chat.api.model.ChatType;
import de.braretix.chat.api.model.DriveDocumentId;
import de.braretix.chat.api.model.DriveDocumentVersionId;
import de.braretix.chat.api.model.Message;
import de.braretix.chat.api.model.User;
import de.braretix.chat.api.service.util.Ids;
import de.braretix.chat.api.service.util.Types;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.model.AttachmentChatMessage;
import de.braretix.onx.chat.model.ChatAttachment;
import de.braretix.onx.chat.model.ChatMessage;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.business.MessageService;
import de.braretix.onx.message.model.Conversation;
import de.braretix.onx.message.model.ConversationReadData;
import de.braretix.onx.message.model.ConversationSettings;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.message.util.Conversations;
import de.braretix.onx.thumbor.business.ThumborService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ChatApiChatMapper")
@ParametersAreNonnullByDefault
public class ChatMapper {

  private final MessageService _messageService;
  private final MessageTextService _messageTextService;
  private final UserService _userService;
  private final ThumborService _thumborService;

  @Autowired
  public ChatMapper(
      MessageService messageService,
      MessageTextService messageTextService,
      UserService userService,
      ThumborService thumborService) {

    _messageService = messageService;
    _messageTextService = messageTextService;
    _userService = userService;
    _thumborService = thumborService;
  }

  /**
   * An empty map returns early, so no batch lookup is made for zero ids.
   */
  @Nonnull
  public List<Chat> toChats(AuthorizationContext authCtx,
      Map<ConversationId, Conversation> conversations) {

    if (conversations.isEmpty()) {
      return Collections.emptyList();
    }

    // Both batch lookups are keyed by this immutable copy of the ids, so each chat's read data and
    // teaser can then be looked up by its id.
    ImmutableSet<ConversationId> chatIds = ImmutableSet.copyOf(conversations.keySet());

    Map<ConversationId, ConversationReadData> unreadMessagesCounts =
        _messageService.getUnreadMessagesCountForConversations(authCtx, chatIds);
    Map<ConversationId, ChatMessage> teaserMessages =
        _messageService.getLatestChatMessage(chatIds, authCtx);

    // Null values are skipped. A conversation whose id has no entry in either batch result is
    // still converted, with null read data and teaser.
    return conversations.values().stream()
        .filter(Objects::nonNull)
        .map(c -> toChat(authCtx, c, unreadMessagesCounts.get(c.getId()),
            teaserMessages.get(c.getId())))
        .collect(Collectors.toList());
  }

  /**
   * The text is taken from MessageTextService for the caller's context rather than copied from the
   * message, and the attachment is null for messages without one.
   */
  @Nonnull
  public Message toMessage(AuthorizationContext authCtx, ChatMessage message) {
    Attachment attachment = toAttachment(message);
    String text = _messageTextService.messageText(authCtx, message);

    return new Message(
        Ids.messageId(message.getId()),
        Types.messageType(message.getType()),
        Ids.chatId(message.getConversationId()),
        message.getCreateDate(),
        Ids.userId(message.getSentFrom()),
        text,
        attachment);
  }

  /**
   * Only AttachmentChatMessage instances carry an attachment; any other message type gives null.
   */
  @CheckForNull
  public Attachment toAttachment(ChatMessage message) {
    if (message instanceof AttachmentChatMessage) {
      ChatAttachment attachment = ((AttachmentChatMessage) message).getAttachment();
      return new Attachment(
          new DriveDocumentId(attachment.getDocumentId()),
          new DriveDocumentVersionId(attachment.getDocumentVersionId()),
          attachment.getFilename(),
          attachment.getSize(),
          attachment.getContentType(),
          attachment.getImageWidth(),
          attachment.getImageHeight(),
          hasThumbnail(attachment));
    }

    return null;
  }

  /**
   * Issues two service lookups for this one id, so converting many conversations should go through
   * toChats, which batches them.
   */
  @Nonnull
  public Chat toChat(AuthorizationContext authCtx, Conversation conversation) {
    ConversationId conversationId = conversation.getId();
    ConversationReadData conversationReadData = _messageService
        .getUnreadMessagesCountForConversations(authCtx,
            ImmutableSet.of(conversationId))
        .get(conversationId);

    ChatMessage teaserMessage = _messageService
        .getLatestChatMessage(ImmutableSet.of(conversationId), authCtx)
        .get(conversationId);

    return toChat(authCtx, conversation, conversationReadData, teaserMessage);
  }

  /**
   * Only MULTI_USER_CHAT and ONE_ON_ONE are supported; any other conversation type throws.
   */
  @Nonnull
  public Chat toChat(
      AuthorizationContext authCtx,
      Conversation c,
      @Nullable ConversationReadData readData,
      @Nullable ChatMessage teaserMessage) {
    switch (c.getType()) {
      case MULTI_USER_CHAT:
        return toMultiUserChat(authCtx, c, readData, teaserMessage);
      case ONE_ON_ONE:
        return toOneOnOneChat(authCtx, c, readData, teaserMessage);
      default:
        throw new IllegalArgumentException(
            String.format("Conversation with unknown ConversationType: %s", c));
    }
  }

  @Nonnull
  private Chat toMultiUserChat(AuthorizationContext authCtx, Conversation c,
      @Nullable ConversationReadData readData, @Nullable ChatMessage teaserMessage) {
    String customTitle = c.getCustomTitle();
    // Multi-user chats without a custom title get an empty title instead of null.
    String title = customTitle != null ? customTitle : "";
    String teaserMessageText = teaserMessage != null
        ? _messageTextService.teaserText(authCtx, teaserMessage, ChatType.MULTI_USER_CHAT)
        : null;

    return Chat.multiUser(
        Ids.chatId(c.getId()),
        title,
        Ids.userIdsFromPersonIds(c.getParticipants()),
        Ids.userIdsFromPersonIds(c.getDeletedParticipants()),
        Ids.userGroupIdsToString(c.getUserGroups()),
        c.getLastMessageDate(),
        unreadMessagesCount(readData),
        readDate(readData),
        teaserMessageText
    );
  }

  @Nonnull
  private Chat toOneOnOneChat(AuthorizationContext authCtx, Conversation c,
      @Nullable ConversationReadData readData, @Nullable ChatMessage teaserMessage) {
    // Finds the participant other than the requesting user; a one-on-one conversation without one
    // is treated as an invalid state and throws.
    PersonId otherPersonId = Conversations.firstRecipientId(c, authCtx.getUserId());
    if (otherPersonId == null) {
      throw new IllegalStateException(
          String.format("OneOnOne chat without second participant: %s", c));
    }

    // The chat's title and image come from the other user, so the same chat shows a different
    // title to each participant.
    User other = _userService.user(authCtx, Ids.userId(otherPersonId));

    String title = other.getName();

    String teaserMessageText = teaserMessage != null
        ? _messageTextService.teaserText(authCtx, teaserMessage, ChatType.ONE_ON_ONE)
        : null;

    return Chat.oneOnOne(
        Ids.chatId(c.getId()),
        title,
        other.getImageId(),
        Ids.userIdsFromPersonIds(c.getParticipants()),
        Ids.userIdsFromPersonIds(c.getDeletedParticipants()),
        c.getLastMessageDate(),
        unreadMessagesCount(readData),
        readDate(readData),
        teaserMessageText
    );
  }

  @Nonnull
  public ChatSettings toChatSettings(ConversationSettings conversationSettings) {
    return new ChatSettings(
        Ids.chatId(conversationSettings.getConversationId()),
        conversationSettings.isMuted(),
        conversationSettings.getModifyDate());
  }

  /**
   * Whether a thumbnail exists is decided only from the content type, by asking ThumborService.
   */
  private boolean hasThumbnail(@Nonnull ChatAttachment attachment) {
    String contentType = attachment.getContentType();
    return _thumborService.thumbnailAvailable(contentType);
  }

  /**
   * Missing read data counts as zero unread messages.
   */
  private static int unreadMessagesCount(@Nullable ConversationReadData readData) {
    return readData != null ? readData.getUnreadCount() : 0;
  }

  /**
   * Missing read data gives no read date.
   */
  @CheckForNull
  private static DateTime readDate(@Nullable ConversationReadData readData) {
    return readData != null ? readData.getReadDate() : null;
  }
}
