/*
 * Declares the chat operations exposed by the API layer: listing, starting, updating and deleting
 * chats, reading and writing messages and attachments, polling for changes, and per-chat settings.
 * Each method takes the caller's AuthorizationContext first. Chats and messages are addressed by
 * String ids.
 */
package de.braretix.chat.api.service;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.Change;
import de.braretix.chat.api.model.ChangeToken;
import de.braretix.chat.api.model.Chat;
import de.braretix.chat.api.model.ChatSettings;
import de.braretix.chat.api.model.Message;
import de.braretix.chat.api.model.MessageType;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.model.AttachmentFilter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

@ParametersAreNonnullByDefault
public interface ChatService {

  @Nonnull
  List<Chat> recentChats(AuthorizationContext authCtx, int offset, int limit);

  @Nonnull
  Chat chat(AuthorizationContext authCtx, String chatId);

  @Nonnull
  Chat startChat(AuthorizationContext authCtx, Chat chat);

  void deleteChat(AuthorizationContext authCtx, String chatId);

  @Nonnull
  Chat read(AuthorizationContext authCtx, String chatId, DateTime readDate);

  /**
   * Paging takes a message id to start from, which may be null, plus a limit.
   */
  @Nonnull
  List<Message> messages(AuthorizationContext authCtx, String chatId, @Nullable String fromMessageId, int limit);

  @Nonnull
  List<Message> attachmentMessages(AuthorizationContext authCtx, String chatId,
      @Nullable AttachmentFilter filter,
      @Nullable String fromMessageId, int limit);

  @Nonnull
  Message message(AuthorizationContext authCtx, String messageId);

  /**
   * Creates a message from a MessageType and text; clientMessageId may be null, and markAsRead is
   * passed through with the call.
   */
  @Nonnull
  Message createMessage(AuthorizationContext authCtx, String chatId, @Nullable String clientMessageId,
      MessageType type, String text, boolean markAsRead);

  /**
   * Overload that creates a message from an uploaded file instead of text.
   */
  @Nonnull
  Message createMessage(AuthorizationContext authCtx, String chatId, @Nullable String clientMessageId,
      MultipartFile file, boolean markAsRead);

  @Nonnull
  Message deleteMessage(AuthorizationContext authCtx, String messageId);

  @Nonnull
  Attachment attachment(AuthorizationContext authCtx, String messageId);

  /**
   * The change token may be null, and the client version is passed along with it.
   */
  @Nonnull
  List<Change> changes(AuthorizationContext authCtx, @Nullable ChangeToken token, ClientVersion clientVersion);

  @Nonnull
  Chat updateChat(AuthorizationContext authCtx, Chat chat);

  @Nonnull
  ChatSettings chatSettings(AuthorizationContext authCtx, String chatId);

  @Nonnull
  ChatSettings updateChatSettings(AuthorizationContext authCtx, ChatSettings chatSettings);
}
