/*
 * Serves the chat REST endpoints under the shared base path: listing, starting, updating and
 * deleting chats, reading and changing per-chat settings, marking chats read, paging and creating
 * messages, delivering attachments and their derived images or streams, and returning a change
 * feed. Each handler first checks the request's shape, such as missing bodies and path ids that
 * must match body ids, and then delegates to ChatService. List results are enriched with the users
 * and user groups they reference. Create endpoints treat a persistence "already exists" exception
 * as a repeated request and return the stored record. Attachment bytes are resolved through
 * ChatService and rendered into HTTP responses by ApiGatewayService.
 */
package de.braretix.chat.api.controller;

import com.google.common.base.Strings;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.Change;
import de.braretix.chat.api.model.ChangeList;
import de.braretix.chat.api.model.ChangeToken;
import de.braretix.chat.api.model.Chat;
import de.braretix.chat.api.model.ChatList;
import de.braretix.chat.api.model.ChatSettings;
import de.braretix.chat.api.model.Message;
import de.braretix.chat.api.model.MessageContent;
import de.braretix.chat.api.model.MessageList;
import de.braretix.chat.api.model.MessageType;
import de.braretix.chat.api.model.MessageTypeUpdate;
import de.braretix.chat.api.model.Setting;
import de.braretix.chat.api.model.ThumbnailSize;
import de.braretix.chat.api.model.User;
import de.braretix.chat.api.model.UserGroup;
import de.braretix.chat.api.model.exception.IllegalApiArgumentException;
import de.braretix.chat.api.model.exception.InvalidMessageException;
import de.braretix.chat.api.service.ApiGatewayService;
import de.braretix.chat.api.service.ChatService;
import de.braretix.chat.api.service.ClientVersion;
import de.braretix.chat.api.service.ClientVersionsService;
import de.braretix.chat.api.service.SettingService;
import de.braretix.chat.api.service.TimeService;
import de.braretix.chat.api.service.UserGroupService;
import de.braretix.chat.api.service.UserService;
import de.braretix.chat.api.util.Chats;
import de.braretix.chat.api.util.Messages;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.common.AuthorizedContext;
import de.braretix.onx.chat.model.AttachmentFilter;
import de.braretix.onx.common.integration.persistence.DBConversationAlreadyExists;
import de.braretix.onx.common.integration.persistence.DBMessageAlreadyExists;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring MVC REST controller for chat resources.
 */
@RestController(value = "chatController")
@ParametersAreNonnullByDefault
@RequestMapping(path = Controllers.PATH)
public class ChatController {
    /**
     * Main back end for chats, messages, attachments and changes; every chat and message handler
     * passes the caller's authorization context to it.
     */
    private final ChatService _chatService;
    private final UserService _userService;
    private final UserGroupService _userGroupService;
    private final SettingService _settingService;
    /**
     * Builds the HTTP responses for attachment content (download, thumbnail, preview, video
     * stream, stream URL) from an Attachment resolved by ChatService.
     */
    private final ApiGatewayService _apiGatewayService;
    /**
     * Supplies the current time used as the start of the next change token in changes.
     */
    private final TimeService _timeService;

    @Autowired
    public ChatController(ChatService chatService,
                          UserService userService,
                          UserGroupService userGroupService,
                          SettingService settingService,
                          ApiGatewayService apiGatewayService,
                          TimeService timeService) {
        _chatService = chatService;
        _userService = userService;
        _userGroupService = userGroupService;
        _settingService = settingService;
        _apiGatewayService = apiGatewayService;
        _timeService = timeService;
    }

    /**
     * Pages the caller's recent chats by offset and limit (defaults 0 and 20). It then collects
     * the participant user ids and user group ids across the whole page and loads each kind in one
     * batch call, so the ChatList carries every referenced user and group alongside the chats.
     */
    @GetMapping(path = "/chats", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return chats within the specified range.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ChatList chats(@AuthorizedContext AuthorizationContext authCtx,
                          @RequestParam(name = "offset", required = false, defaultValue = "0") int offset,
                          @RequestParam(name = "limit", required = false, defaultValue = "20") int limit) {
        List<Chat> chats = _chatService.recentChats(authCtx, offset, limit);

        // Ids are gathered into a Set, so a user who takes part in several chats on the page is
        // requested only once.
        Set<String> userIds = Chats.userIdsOfParticipants(chats);
        Set<de.braretix.chat.api.model.User> participants = _userService.users(authCtx, userIds);

        Set<String> userGroupIds = Chats.userGroupIds(chats);
        List<de.braretix.chat.api.model.UserGroup> userGroups = _userGroupService.userGroups(authCtx, userGroupIds);

        return new ChatList(chats, participants, userGroups);
    }

    /**
     * Starting a chat is idempotent for chats the persistence layer already knows. When it reports
     * that the conversation exists, the existing chat is loaded by the id carried in the exception
     * and returned in place of a new one, with the same response status as a fresh creation.
     */
    @PostMapping(path = "/chats", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Start a new chat (or return an existing chat if starting a one-on-one chat).", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public Chat startChat(@AuthorizedContext AuthorizationContext authCtx,
                          @RequestBody @Nullable Chat chat) {
        // A missing or empty request body binds to null here and is turned into an
        // IllegalApiArgumentException before any service call.
        if (chat == null) {
            throw new IllegalApiArgumentException("No chat provided.");
        }

        try {
            return _chatService.startChat(authCtx, chat);
        } catch (DBConversationAlreadyExists e) {
            return _chatService.chat(authCtx, e.getConversationId().asString());
        }
    }

    /**
     * There is no path variable here: which chat is updated is decided by the body alone, and only
     * a null body is rejected at this level.
     */
    @PutMapping(path = "/chats", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Update a chat", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public Chat updateChat(@AuthorizedContext AuthorizationContext authCtx,
                           @RequestBody @Nullable Chat chat) {
        if (chat == null) {
            throw new IllegalApiArgumentException("No chat provided.");
        }

        return _chatService.updateChat(authCtx, chat);
    }

    @GetMapping(path = "/chats/{chatId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return a single chat.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public Chat chat(@AuthorizedContext AuthorizationContext authCtx,
                     @PathVariable("chatId") String chatId) {
        return _chatService.chat(authCtx, chatId);
    }

    /**
     * The service call either completes or throws, so reaching the return always means a 204
     * response with no body.
     */
    @DeleteMapping(path = "/chats/{chatId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Deletes a single chat.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<String> deleteChat(@AuthorizedContext AuthorizationContext authCtx,
                                             @PathVariable("chatId") String chatId) {
        _chatService.deleteChat(authCtx, chatId);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @GetMapping(path = "/chats/{chatId}/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return chat settings.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ChatSettings chatSettings(@AuthorizedContext AuthorizationContext authCtx,
                                     @PathVariable("chatId") String chatId) {
        return _chatService.chatSettings(authCtx, chatId);
    }

    /**
     * The path id must equal the id inside the body. Because the path variable is never null,
     * Objects.equals also rejects a body whose chatId is null; for example, path "c1" with body
     * chatId "c2" or null fails with IllegalApiArgumentException.
     */
    @PutMapping(path = "/chats/{chatId}/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Update chat settings.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ChatSettings updateChatSettings(@AuthorizedContext AuthorizationContext authCtx,
                                           @PathVariable("chatId") String chatId,
                                           @RequestBody @Nullable ChatSettings chatSettings) {
        if (chatSettings == null) {
            throw new IllegalApiArgumentException("No chat settings provided.");
        }

        if (!Objects.equals(chatId, chatSettings.getChatId())) {
            throw new IllegalApiArgumentException("Chat settings for another chat.");
        }

        return _chatService.updateChatSettings(authCtx, chatSettings);
    }

    /**
     * The request body is a bare timestamp. The service marks the chat's messages up to that time
     * as read and returns the updated chat.
     */
    @PutMapping(path = "/chats/{chatId}/read", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Mark all messages of a chat up to given time as read.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public Chat readChat(@AuthorizedContext AuthorizationContext authCtx,
                         @PathVariable("chatId") String chatId,
                         @RequestBody @Nullable DateTime readTime) {
        if (readTime == null) {
            throw new IllegalApiArgumentException("Missing read time.");
        }

        return _chatService.read(authCtx, chatId, readTime);
    }

    /**
     * With an attachmentFilter, only attachment messages matching it are listed; otherwise all
     * messages are listed. In both cases offsetId is passed through as the paging cursor and may
     * be null. The page's distinct author ids are then loaded in one batch, and the chat itself is
     * fetched, so the MessageList is self-contained for rendering.
     */
    @GetMapping(path = "/chats/{chatId}/messages", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return the messages of a chat within the specified range ordered descending by create date.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public MessageList messages(@AuthorizedContext AuthorizationContext authCtx,
                                @PathVariable("chatId") String chatId,
                                @RequestParam(value = "offsetId", required = false) @Nullable String offsetMessageId,
                                @RequestParam(value = "limit", required = false, defaultValue = "20") int limit,
                                @RequestParam(value = "attachmentFilter", required = false) @Nullable AttachmentFilter attachmentFilter) {
        List<Message> messages = attachmentFilter != null
                ? _chatService.attachmentMessages(authCtx, chatId, attachmentFilter, offsetMessageId, limit)
                : _chatService.messages(authCtx, chatId, offsetMessageId, limit);

        Set<String> authorIds = Messages.userIdsOfAuthors(messages);
        Set<de.braretix.chat.api.model.User> authors = _userService.users(authCtx, authorIds);

        // The chat is loaded after the messages, which adds a separate service call on every page
        // request.
        Chat chat = _chatService.chat(authCtx, chatId);
        return new MessageList(messages, chat, authors);
    }

    @GetMapping(path = "/messages/{messageId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return a single message.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public Message message(@AuthorizedContext AuthorizationContext authCtx,
                           @PathVariable("messageId") String messageId) {
        return _chatService.message(authCtx, messageId);
    }

    /**
     * PATCH supports only soft deletion. The URL id must equal the body id, and the requested type
     * must be DELETED_MESSAGE; anything else raises InvalidMessageException before the service is
     * called. The returned message reflects its state after deletion.
     */
    @PatchMapping(path = "/messages/{messageId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Updates the type of the message and returns the updated message. Only changing the type to DELETED_MESSAGE is supported.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public Message updateMessage(@AuthorizedContext AuthorizationContext authCtx,
                                 @PathVariable("messageId") String messageId,
                                 @RequestBody MessageTypeUpdate messageTypeUpdate) {
        if (!Objects.equals(messageId, messageTypeUpdate.getId())) {
            throw new InvalidMessageException("Message IDs of URL and body are not consistent.");
        }

        if (messageTypeUpdate.getType() != MessageType.DELETED_MESSAGE) {
            throw new InvalidMessageException("Only updating message type to DELETED_MESSAGE is supported.");
        }

        return _chatService.deleteMessage(authCtx, messageId);
    }

    /**
     * markChatAsRead defaults to true, so sending a message also marks the chat read unless the
     * client passes false. The body's chatId must equal the path id, and a body without a chatId
     * is rejected as well.
     */
    @PostMapping(path = "/chats/{chatId}/messages", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Create a new message.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<Message> createMessage(@AuthorizedContext AuthorizationContext authCtx,
                                                 @PathVariable("chatId") String chatId,
                                                 @RequestParam(name = "markChatAsRead", defaultValue = "true") boolean markChatAsRead,
                                                 @RequestBody @Nullable MessageContent message) {
        if (message == null) {
            throw new IllegalApiArgumentException("No message provided.");
        }

        if (!Objects.equals(chatId, message.getChatId())) {
            throw new InvalidMessageException("Tried to send message to another chat.");
        }

        return createOrGetTextMessage(authCtx, message, markChatAsRead);
    }

    /**
     * The client-supplied message id, type and text are passed to the service. If persistence
     * reports that the message already exists, for example because the same id is resent after a
     * timeout, the stored message is returned with 200 instead of 201. This lets clients tell a
     * replay from a new creation. The InvalidMessageException thrown for missing text is not
     * caught here and propagates.
     */
    @Nonnull
    private ResponseEntity<Message> createOrGetTextMessage(AuthorizationContext authCtx,
                                                           MessageContent message,
                                                           boolean markAsRead) {
        try {
            String text = message.getText();
            if (text == null) {
                throw new InvalidMessageException("Unable to create text message without text.");
            }

            return new ResponseEntity<>(_chatService.createMessage(authCtx, message.getChatId(), message.getId(), message.getType(), text, markAsRead), HttpStatus.CREATED);
        } catch (DBMessageAlreadyExists e) {
            return new ResponseEntity<>(_chatService.message(authCtx, e.getChatMessageId().asString()), HttpStatus.OK);
        }
    }

    /**
     * Accepts only multipart requests. The attachment part is required; the optional message part
     * can supply a chat id and a client message id. Unlike the text endpoint, a message part
     * without a chatId is accepted, and only a non-null chatId that differs from the path id is
     * rejected.
     */
    @PostMapping(path = "/chats/{chatId}/attachments", headers = "content-type=multipart/*", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Upload an attachment and create a new attachment message.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<Message> createAttachmentMessage(@AuthorizedContext AuthorizationContext authCtx,
                                                           @PathVariable("chatId") String chatId,
                                                           @RequestParam("attachment") @Nullable MultipartFile attachment,
                                                           @RequestPart(value = "message", required = false) @Nullable MessageContent message,
                                                           @RequestParam(name = "markChatAsRead", defaultValue = "true") boolean markChatAsRead) {
        if (attachment == null) {
            throw new IllegalApiArgumentException("No attachment provided.");
        }

        String messageChatId = message != null ? message.getChatId() : null;
        if (messageChatId != null && !messageChatId.equals(chatId)) {
            throw new InvalidMessageException("Tried to send message to another chat.");
        }

        // Without a message part, or when that part has no id, null is passed on and the service
        // decides the message id.
        String messageId = message != null ? message.getId() : null;
        return createOrGetAttachmentMessage(authCtx, chatId, messageId, attachment, markChatAsRead);
    }

    /**
     * Uses the same create-or-replay pattern as the text message path: 201 with the new message,
     * or 200 with the stored message when persistence reports that the id already exists.
     */
    @Nonnull
    private ResponseEntity<Message> createOrGetAttachmentMessage(AuthorizationContext authCtx,
                                                                 String chatId,
                                                                 @Nullable String messageId,
                                                                 MultipartFile attachment,
                                                                 boolean markAsRead) {
        try {
            return new ResponseEntity<>(_chatService.createMessage(authCtx, chatId, messageId, attachment, markAsRead), HttpStatus.CREATED);
        } catch (DBMessageAlreadyExists e) {
            return new ResponseEntity<>(_chatService.message(authCtx, e.getChatMessageId().asString()), HttpStatus.OK);
        }
    }

    /**
     * Access to the attachment is checked while ChatService resolves it for the message with the
     * caller's context. The gateway then produces the response, so the content type is decided
     * there, which is why the endpoint produces any media type.
     */
    @GetMapping(path = "/messages/{messageId}/attachment", produces = MediaType.ALL_VALUE)
    @ApiOperation(value = "Return the attachment of a message (if any).", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<Resource> attachment(@AuthorizedContext AuthorizationContext authCtx,
                                               @PathVariable("messageId") String messageId) {
        Attachment attachment = _chatService.attachment(authCtx, messageId);
        return _apiGatewayService.download(attachment);
    }

    /**
     * The timestamp is taken before the changes are queried, and the next token starts from it. A
     * change written while the query runs is therefore newer than the token and is returned by the
     * following poll instead of being skipped.
     */
    @GetMapping(path = "/changes", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return a list of changes (updated and deleted resources).", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ChangeList changes(@AuthorizedContext AuthorizationContext authCtx, HttpServletRequest request, @RequestParam(value = "token", required = false) @Nullable String tokenEncoded) {
        DateTime changesCallTimestamp = _timeService.now();

        // A null or empty token is passed to the service as null; only a non-empty token is
        // decoded.
        ChangeToken token = Strings.isNullOrEmpty(tokenEncoded) ? null : ChangeToken.decode(tokenEncoded);
        // The client version is read from the HTTP request and is both handed to the service and
        // stored in the next token, so each token records the version code and tenant it was
        // issued for.
        ClientVersion clientVersion = ClientVersionsService.getVersion(request);
        List<Change> changes = _chatService.changes(authCtx, token, clientVersion);

        ChangeToken nextToken = new ChangeToken(changesCallTimestamp, clientVersion.getVersionCode(), authCtx.getTenantId());
        return new ChangeList(changes, nextToken);
    }

    /**
     * Unlike every other endpoint in this class, this one takes no authorization context and
     * returns SettingService's list unchanged.
     */
    @GetMapping(path = "/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Return API settings.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public List<Setting> settings() {
        return _settingService.settings();
    }

    /**
     * The attachment is resolved before the size is parsed, so an inaccessible message fails
     * before the size value is examined. The size string defaults to "MEDIUM" and is converted by
     * ThumbnailSize.of.
     */
    @GetMapping(value = "/messages/{messageId}/attachment/thumbnail", produces = MediaType.ALL_VALUE)
    @ApiOperation(value = "Get a thumbnail of the attachment message with the given messageId.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<Resource> thumbnailImage(@AuthorizedContext AuthorizationContext authCtx,
                                                   @PathVariable("messageId") String messageId,
                                                   @RequestParam(value = "size", defaultValue = "MEDIUM") String size) {
        Attachment attachment = _chatService.attachment(authCtx, messageId);
        ThumbnailSize thumbnailSize = ThumbnailSize.of(size);
        return _apiGatewayService.thumbnailImage(attachment, thumbnailSize);
    }

    @GetMapping(value = "/messages/{messageId}/attachment/preview", produces = MediaType.ALL_VALUE)
    @ApiOperation(value = "Get a preview image of a message's attachment with the given messageId.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<Resource> previewImage(@AuthorizedContext AuthorizationContext authCtx,
                                                 @PathVariable("messageId") String messageId) {
        Attachment attachment = _chatService.attachment(authCtx, messageId);
        return _apiGatewayService.previewImage(attachment);
    }

    @GetMapping(value = "/messages/{messageId}/attachment/video", produces = MediaType.ALL_VALUE)
    @ApiOperation(value = "Get a video stream of a message's attachment with the given messageId.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<Resource> videoStream(@AuthorizedContext AuthorizationContext authCtx,
                                                @PathVariable("messageId") String messageId) {
        Attachment attachment = _chatService.attachment(authCtx, messageId);
        return _apiGatewayService.videoStream(attachment);
    }

    /**
     * Returns a plain-text URL rather than a resource. The caller is authorized when requesting
     * the URL; the gateway builds a short-lived link to the stream that needs no authorization.
     */
    @GetMapping(value = "/messages/{messageId}/attachment/video/url", produces = MediaType.TEXT_PLAIN_VALUE)
    @ApiOperation(value = "Get a short-lived URL to access the stream of a video attachment without authorization.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public String unauthorizedVideoStreamUrl(@AuthorizedContext AuthorizationContext authCtx,
                                             @PathVariable("messageId") String messageId) {
        Attachment attachment = _chatService.attachment(authCtx, messageId);
        return _apiGatewayService.unauthorizedVideoStreamUrl(attachment);
    }
}
