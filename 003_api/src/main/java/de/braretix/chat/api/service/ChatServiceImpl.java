/*
 * Exposes the chat API by delegating each operation to the message service with the caller's
 * authorization context, and by turning the resulting conversations, messages and settings into
 * API objects through the mapper. String chat and message ids are converted to typed ids before
 * each call. The changes method builds one sync feed. It first checks the change token's age and
 * tenant, then loads the updated chats. From those chats it derives messages, users, user groups
 * and chat settings, adds left chats and settings, and sorts every entry by timestamp. The
 * full-sync branches reload the chat list as if there were no token.
 */
package de.braretix.chat.api.service;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.ellebex.toro.common.shared.model.InvalidIdServiceException;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.Change;
import de.braretix.chat.api.model.ChangeDeleteChat;
import de.braretix.chat.api.model.ChangeToken;
import de.braretix.chat.api.model.ChangeType;
import de.braretix.chat.api.model.ChangeUpdateChat;
import de.braretix.chat.api.model.ChangeUpdateChatSettings;
import de.braretix.chat.api.model.ChangeUpdateMessage;
import de.braretix.chat.api.model.ChangeUpdateSetting;
import de.braretix.chat.api.model.ChangeUpdateUser;
import de.braretix.chat.api.model.ChangeUpdateUserGroup;
import de.braretix.chat.api.model.Chat;
import de.braretix.chat.api.model.ChatSettings;
import de.braretix.chat.api.model.ChatType;
import de.braretix.chat.api.model.Message;
import de.braretix.chat.api.model.MessageType;
import de.braretix.chat.api.model.Setting;
import de.braretix.chat.api.model.User;
import de.braretix.chat.api.model.UserGroup;
import de.braretix.chat.api.model.exception.DeprecatedChangesException;
import de.braretix.chat.api.model.exception.IllegalTenantException;
import de.braretix.chat.api.model.exception.InvalidMessageException;
import de.braretix.chat.api.service.util.Ids;
import de.braretix.chat.api.service.util.Types;
import de.braretix.chat.api.util.Changes;
import de.braretix.chat.api.util.ChatSettingsUtil;
import de.braretix.chat.api.util.Chats;
import de.braretix.chat.api.util.ImmutableCollections;
import de.braretix.chat.api.util.Messages;
import de.braretix.chat.api.util.Streams;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.integration.persistence.ChatAttachmentRepository;
import de.braretix.onx.chat.model.AttachmentChatMessage;
import de.braretix.onx.chat.model.AttachmentFilter;
import de.braretix.onx.chat.model.ChatAttachment;
import de.braretix.onx.chat.model.ChatMessage;
import de.braretix.onx.common.server.model.HasMoreList;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.business.MessageService;
import de.braretix.onx.message.model.Conversation;
import de.braretix.onx.message.model.ConversationSettings;
import de.braretix.onx.message.model.MessageLoadDirection;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationChangeType;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.usergroup.model.UserGroupId;
import de.braretix.toolbox.clock.Clock;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@ParametersAreNonnullByDefault
public class ChatServiceImpl implements ChatService {
	/**
	 * Cap on conversations loaded when there is no since timestamp, which is initial sync or a
	 * full-sync reload of chats for user groups and chat settings.
	 */
	private static final int MAX_CHATS_IN_CHANGES = 500;
	/**
	 * Cap on messages requested from the message service in a single changes call.
	 */
	private static final int MAX_MESSAGES_IN_CHANGES = 2000;

	private final MessageService _messageService;
	private final UserService _userService;
	private final UserGroupService _userGroupService;
	private final SettingService _settingService;
	private final ChatAttachmentRepository _chatAttachmentRepository;
	private final Clock _clock;
	private final Settings _settings;
	private final ChatMapper _mapper;

	@Autowired
	public ChatServiceImpl(MessageService messageService, UserService userService, UserGroupService userGroupService, SettingService settingService, ChatAttachmentRepository chatAttachmentRepository, Clock clock, Settings settings, ChatMapper mapper) {
		_messageService = messageService;
		_userService = userService;
		_userGroupService = userGroupService;
		_settingService = settingService;
		_chatAttachmentRepository = chatAttachmentRepository;
		_clock = clock;
		_settings = settings;
		_mapper = mapper;
	}

	@Override
	@Nonnull
	public List<Chat> recentChats(AuthorizationContext authCtx, int offset, int limit) {
		Map<ConversationId, Conversation> conversations = _messageService.getRecentConversationsForLoggedInUser(authCtx, offset, limit);
		return _mapper.toChats(authCtx, conversations);
	}

	@Override
	@Nonnull
	public Chat chat(AuthorizationContext authCtx, String chatId) {
		return chatInternal(authCtx, chatId);
	}

	@Override
	@Nonnull
	public Chat startChat(AuthorizationContext authCtx, Chat chat) {
		// A client-supplied chat id that is missing or is not a UUID is passed on as null rather
		// than rejected.
		Conversation conversation = _messageService.getOrCreateConversation(
				Types.conversationType(chat.getType()),
				Ids.personIds(chat.getParticipants()),
				Ids.userGroupIdsFromString(chat.getUserGroups()),
				chat.getTitle(),
				toUUID(chat.getId()),
				authCtx);
		return _mapper.toChat(authCtx, conversation);
	}

	@Override
	public void deleteChat(AuthorizationContext authCtx, String chatId) {
		_messageService.deleteConversation(Ids.conversationId(chatId), authCtx);
	}

	@CheckForNull
	private UUID toUUID(@Nullable String id) {
		if (id == null) {
			return null;
		}
		try {
			return UUID.fromString(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	@Nonnull
	public Chat read(AuthorizationContext authCtx, String chatId, DateTime readTime) {
		// The read mark is written before the chat is reloaded, so the returned chat already
		// reflects the new read time.
		_messageService.markConversationAsRead(authCtx, Ids.conversationId(chatId), readTime);
		return chatInternal(authCtx, chatId);
	}

	@Override
	@Nonnull
	public List<Message> messages(AuthorizationContext authCtx, String chatId, @Nullable String offsetMessageId, int limit) {
		// The offset message is resolved to its creation date, and older messages are loaded from
		// there; a null offset passes a null date. Only the sub-list is returned, so the has-more
		// flag is dropped.
		HasMoreList<ChatMessage> messages = _messageService.getMessagesByConversation(
				Ids.conversationId(chatId), offsetDateFromMessage(authCtx, offsetMessageId),
				limit, MessageLoadDirection.LOAD_OLDER_MESSAGES, authCtx);
		return messages
				.getSubList()
				.stream()
				.map(chatMessage -> _mapper.toMessage(authCtx, chatMessage))
				.collect(Collectors.toList());
	}

	@Override
	public List<Message> attachmentMessages(
			AuthorizationContext authCtx, String chatId, @Nullable AttachmentFilter filter, @Nullable String offsetMessageId, int limit) {
		// Uses the same offset scheme as messages, but this call takes the limit before the offset
		// date.
		HasMoreList<AttachmentChatMessage> messages = _messageService.getConversationAttachments(
				Ids.conversationId(chatId),
				limit,
				offsetDateFromMessage(authCtx, offsetMessageId),
				filter,
				authCtx);
		return messages
				.getSubList()
				.stream()
				.map(chatMessage -> _mapper.toMessage(authCtx, chatMessage))
				.collect(Collectors.toList());
	}

	@Override
	public Message message(AuthorizationContext authCtx, String messageId) {
		ChatMessage chatMessage = _messageService.getMessageById(Ids.chatMessageId(messageId), authCtx);
		return _mapper.toMessage(authCtx, chatMessage);
	}

	@Override
	@Nonnull
	public Message createMessage(AuthorizationContext authCtx, String chatId, @Nullable String messageId, MessageType messageType, String text, boolean markAsRead) {
		// Only TEXT can be created through this overload; file messages go through the multipart
		// overload.
		if (messageType != MessageType.TEXT) {
			throw new InvalidMessageException(String.format("Unable to create message of type %s", messageType));
		}

		ChatMessage chatMessage = _messageService.addTextChatMessage(Ids.conversationId(chatId), text, toUUID(messageId), markAsRead, authCtx);
		return _mapper.toMessage(authCtx, chatMessage);
	}

	@Override
	@Nonnull
	public Message createMessage(AuthorizationContext authCtx,
			String chatId,
			@Nullable String messageId,
			MultipartFile file,
			boolean markAsRead) {

		ConversationId conversationId = Ids.conversationId(chatId);
		// The read check runs before the file is persisted, so nothing is stored if the check
		// throws.
		authCtx.check(conversationId, StaticAction.CONVERSATION_READ);

		ChatAttachment attachment = _chatAttachmentRepository.persist(conversationId, file, authCtx);
		// If creating the message throws a RuntimeException, the already stored attachment is
		// rolled back by its document id and the exception is rethrown. Only RuntimeException
		// triggers this cleanup.
		try {
			ChatMessage chatMessage = _messageService.addAttachmentChatMessage(conversationId, attachment, toUUID(messageId), markAsRead, authCtx);
			return _mapper.toMessage(authCtx, chatMessage);
		} catch (RuntimeException e) {
			_chatAttachmentRepository.rollbackByDocumentId(attachment.getDocumentId());
			throw e;
		}
	}

	@Override
	@Nonnull
	public Message deleteMessage(AuthorizationContext authCtx, String messageId) {
		ChatMessage deletedMessage = _messageService.deleteMessage(Ids.chatMessageId(messageId), authCtx);
		return _mapper.toMessage(authCtx, deletedMessage);
	}

	@Override
	@Nonnull
	public Attachment attachment(AuthorizationContext authCtx, String messageId) {
		return attachmentInternal(authCtx, messageId);
	}

	@Override
	@Nonnull
	public List<Change> changes(AuthorizationContext authCtx, @Nullable ChangeToken token, ClientVersion clientVersion) {
		// The since value that comes from the token drives every branch below; when it is null,
		// the method does an initial sync.
		DateTime since = ChangeToken.timestamp(token);
		// The age check runs before the tenant check, so an expired token from another tenant
		// reports expiry.
		checkChangesAreNotDeprecated(since);
		checkValidTenant(token, authCtx.getTenantId());

		// Recently joined conversations matter only for delta sync, where they widen the user and
		// user-group lookups; initial sync uses an empty set.
		ImmutableSet<ConversationId> recentlyJoinedConversations = since != null
				? _messageService.getRecentlyJoinedConversations(authCtx, since)
				: ImmutableSet.of();

		// Chats must be computed first, because messages, users, user groups and chat settings are
		// all derived from this list.
		List<Chat> updatedChats = updatedChats(authCtx, since);
		List<Message> updatedMessages = updatedMessages(authCtx, updatedChats, since);
		List<User> updatedUsers = updatedUsers(authCtx, updatedChats, recentlyJoinedConversations, updatedMessages, since);
		List<UserGroup> updatedUserGroups = updatedUserGroups(authCtx, updatedChats, recentlyJoinedConversations, token, clientVersion);
		List<ChangeDeleteChat> deletedChats = deletedChats(authCtx, since);
		List<Setting> updatedSettings = updatedSettings(token, clientVersion);
		List<ChatSettings> updatedChatSettings = updatedChatSettings(authCtx, updatedChats, token, clientVersion);

		// Every change kind is wrapped in its Change subtype and the whole feed is ordered by
		// Change timestamp, so clients receive one chronological list rather than one list per
		// kind.
		return Streams.concat(
				updatedChats.stream().map(ChangeUpdateChat::new),
				updatedUsers.stream().map(ChangeUpdateUser::new),
				updatedUserGroups.stream().map(ChangeUpdateUserGroup::new),
				updatedMessages.stream().map(ChangeUpdateMessage::new),
				deletedChats.stream(),
				updatedSettings.stream().map(ChangeUpdateSetting::new),
				updatedChatSettings.stream().map(ChangeUpdateChatSettings::new))
				.sorted(Comparator.comparing(Change::getTimestamp))
				.collect(Collectors.toList());
	}

	@Override
	public Chat updateChat(AuthorizationContext authCtx, Chat chat) {
		// Loads the current chat to compare against. Participants are updated before the title,
		// and the chat is reloaded at the end so the result shows both updates.
		Chat currentChat = chatInternal(authCtx, chat.getId());
		updateChatParticipants(authCtx, currentChat, chat);
		updateChatTitle(authCtx, currentChat, chat);

		return chatInternal(authCtx, chat.getId());
	}

	@Override
	public ChatSettings chatSettings(AuthorizationContext authCtx, String chatId) {
		return _mapper.toChatSettings(conversationSettings(authCtx, chatId));
	}

	@Override
	@Nonnull
	public ChatSettings updateChatSettings(AuthorizationContext authCtx, ChatSettings chatSettings) {
		ConversationSettings existing = conversationSettings(authCtx, chatSettings.getChatId());
		// If needsUpdate reports no difference, the existing settings are returned without a
		// write. Otherwise the merged settings are stored and then read back, so the result is
		// what the message service holds.
		if (!ChatSettingsUtil.needsUpdate(existing, chatSettings)) {
			return _mapper.toChatSettings(existing);
		}
		ConversationSettings updated = ChatSettingsUtil.updateFromChatSettings(existing, chatSettings);
		_messageService.setConversationSettings(updated, authCtx);
		return _mapper.toChatSettings(conversationSettings(authCtx, chatSettings.getChatId()));
	}

	@Nonnull
	private List<Chat> updatedChats(AuthorizationContext authCtx, @Nullable DateTime since) {
		final Map<ConversationId, Conversation> conversations;
		// Initial sync takes the most recent conversations, from offset 0 up to
		// MAX_CHATS_IN_CHANGES. Delta sync merges two maps: conversations updated since the
		// timestamp, and one-on-one conversations whose other user changed since then.
		if (since == null) {
			conversations = _messageService.getRecentConversationsForLoggedInUser(authCtx, 0, MAX_CHATS_IN_CHANGES);
		} else {
			conversations = ImmutableCollections.merge(
					_messageService.getUpdatedConversationsForLoggedInUser(authCtx, since),
					_messageService.getOneOnOneConversationsWithUpdatedUsersForLoggedInUser(authCtx, since));
		}
		return _mapper.toChats(authCtx, conversations);
	}

	@Nonnull
	private List<Message> updatedMessages(AuthorizationContext authCtx, List<Chat> chats, @Nullable DateTime since) {
		// The message lookup is limited to the ids of the given chats and to
		// MAX_MESSAGES_IN_CHANGES; since may be null here.
		return _messageService.getUpdatedMessagesForLoggedInUser(authCtx, conversationIds(chats), since, MAX_MESSAGES_IN_CHANGES)
				.stream()
				.map(chatMessage -> _mapper.toMessage(authCtx, chatMessage))
				.collect(Collectors.toList());
	}

	@Nonnull
	private List<User> updatedUsers(AuthorizationContext authCtx, List<Chat> updatedChats, ImmutableSet<ConversationId> recentlyJoinedConversations, List<Message> updatedMessages, @Nullable DateTime since) {
		Set<String> updatedUserIds;
		// On initial sync, the result holds the caller, every participant of the loaded chats and
		// every message author, with duplicates collapsed by the set builder.
		if (since == null) {
			updatedUserIds = ImmutableSet.<String>builder()
					.add(Ids.userId(authCtx.getUserId()))
					.addAll(Chats.userIdsOfParticipants(updatedChats))
					.addAll(Messages.userIdsOfAuthors(updatedMessages))
					.build();
		} else {
			// On delta sync, the result holds authors of updated messages who are not participants
			// of updated chats, plus persons the message service reports as updated. Example:
			// authors {a,b} and participants {b,c} leave {a}; a union with updated persons {c,d}
			// gives {a,c,d}. Participants reach the result only through the updated-person set.
			Set<String> indirectParticipantAuthorUserIds = Sets.difference(
					Messages.userIdsOfAuthors(updatedMessages),
					Chats.userIdsOfParticipants(updatedChats));
			Set<String> updatedPersonUserIds = Ids.userIdsFromPersonIds(
					_messageService.getUpdatedPersonsForLoggedInUser(authCtx, recentlyJoinedConversations, since));
			// Sets.difference and Sets.union return live views, so immutableCopy takes a fixed
			// snapshot before the user lookup.
			updatedUserIds = Sets.union(indirectParticipantAuthorUserIds, updatedPersonUserIds).immutableCopy();
		}
		return ImmutableList.copyOf(_userService.users(authCtx, updatedUserIds));
	}

	@Nonnull
	private List<UserGroup> updatedUserGroups(AuthorizationContext authCtx, List<Chat> updatedChats, ImmutableSet<ConversationId> recentlyJoinedConversations, @Nullable ChangeToken token, ClientVersion currentVersion) {
		Set<String> userGroupIds = updatedUserGroupIds(authCtx, updatedChats, recentlyJoinedConversations, token, currentVersion);
		return _userGroupService.userGroups(authCtx, userGroupIds);
	}

	@Nonnull
	private Set<String> updatedUserGroupIds(AuthorizationContext authCtx, List<Chat> updatedChats, ImmutableSet<ConversationId> recentlyJoinedConversations, @Nullable ChangeToken token, ClientVersion currentVersion) {
		// There are three cases. With no token, the groups of the given chats are used. A token
		// that needs a full user-group sync for this client version triggers a chat reload. Any
		// other token gets a delta from the message service.
		if (token == null) {
			// just return user groups from updated chats
			return _userGroupService.addAllUsersGroupIdIfApplicable(authCtx, Chats.userGroupIds(updatedChats));
		}
		if (Changes.needsFullSync(ChangeType.USER_GROUP, token, currentVersion)) {
			// get updated chats without change token and get the user groups
			List<Chat> updatedChatsFromFullSync = updatedChats(authCtx, null);
			return _userGroupService.addAllUsersGroupIdIfApplicable(authCtx, Chats.userGroupIds(updatedChatsFromFullSync));
		}
		// delta sync
		DateTime since = ChangeToken.timestamp(token);
		ImmutableSet<UserGroupId> ids = _messageService.getUpdatedUserGroupsForLoggedInUser(authCtx, recentlyJoinedConversations, since);
		return Ids.userGroupIdsToString(ids);
	}

	@Nonnull
	private List<ChangeDeleteChat> deletedChats(AuthorizationContext authCtx, @Nullable DateTime since) {
		// Initial sync reports no deleted chats. Delta sync keeps only LEFT conversation changes,
		// each timestamped with the change's create date so it sorts with the rest of the feed.
		if (since == null) {
			return Collections.emptyList();
		}
		return _messageService.getRecentConversationChangesForLoggedInUser(authCtx, since)
				.stream()
				.filter(change -> Objects.equals(change.getChangeType(), ConversationChangeType.LEFT))
				.map(change -> new ChangeDeleteChat(Ids.chatId(change.getConversationId()), change.getCreateDate()))
				.collect(Collectors.toList());
	}

	@Nonnull
	private List<Setting> updatedSettings(@Nullable ChangeToken token, ClientVersion currentVersion) {
		// Returns every setting when there is no token or when needsFullSync says so for SETTING.
		// Otherwise it returns the settings changed since the token timestamp.
		return (token == null || Changes.needsFullSync(ChangeType.SETTING, token, currentVersion))
				? _settingService.settings()
				: _settingService.settings(token.getTimestamp());
	}

	@Nonnull
	private List<ChatSettings> updatedChatSettings(AuthorizationContext authCtx, List<Chat> updatedChats, @Nullable ChangeToken token, ClientVersion clientVersion) {
		return updatedConversationSettings(authCtx, updatedChats, token, clientVersion)
				.stream()
				.map(cs -> new ChatSettings(Ids.chatId(cs.getConversationId()), cs.isMuted(), cs.getModifyDate()))
				.collect(Collectors.toList());
	}

	@Nonnull
	private ImmutableCollection<ConversationSettings> updatedConversationSettings(AuthorizationContext authCtx, List<Chat> updatedChats, @Nullable ChangeToken token, ClientVersion version) {
		// This uses the same three-way split as updatedUserGroupIds, with CHAT_SETTINGS deciding
		// whether a full sync is needed.
		if (token == null) {
			return conversationSettingsForChats(authCtx, updatedChats);
		}
		if (Changes.needsFullSync(ChangeType.CHAT_SETTINGS, token, version)) {
			// get updated chats without change token and get their chat settings
			List<Chat> updatedChatsFromFullSync = updatedChats(authCtx, null);
			return conversationSettingsForChats(authCtx, updatedChatsFromFullSync);
		}
		return _messageService.getUpdatedConversationSettingsForLoggedInUser(authCtx, token.getTimestamp());
	}

	@Nonnull
	private ImmutableCollection<ConversationSettings> conversationSettingsForChats(AuthorizationContext authCtx, List<Chat> chats) {
		// The set removes duplicate chat ids before the bulk settings lookup.
		ImmutableSet<ConversationId> updatedConversationIds = chats.stream().map(chat -> Ids.conversationId(chat.getId())).collect(ImmutableSet.toImmutableSet());
		return _messageService.getConversationsSettingsOrDefaults(updatedConversationIds, authCtx).values();
	}

	@Nonnull
	private Chat chatInternal(AuthorizationContext authCtx, String chatId) {
		ConversationId conversationId = Ids.conversationId(chatId);
		Conversation conversation = _messageService.getConversationById(conversationId, authCtx);
		return _mapper.toChat(authCtx, conversation);
	}

	@Nonnull
	private Attachment attachmentInternal(AuthorizationContext authCtx, String messageId) {
		// Goes through message(), so the same lookup and authorization apply. A message that has
		// no attachment is reported as an invalid id.
		Attachment attachment = message(authCtx, messageId).getAttachment();
		if (attachment == null) {
			throw new InvalidIdServiceException(String.format("Tried to access attachment of message %s without attachment.", messageId));
		}
		return attachment;
	}

	@Nonnull
	private ConversationSettings conversationSettings(AuthorizationContext authCtx, String chatId) {
		ConversationId conversationId = Ids.conversationId(chatId);
		// The bulk settings lookup is called with a single id, and the result is read back by that
		// same id.
		return _messageService.getConversationsSettingsOrDefaults(ImmutableSet.of(conversationId), authCtx).get(conversationId);
	}

	private void updateChatParticipants(AuthorizationContext authCtx, Chat currentChat, Chat updatedChat) {
		// If participants or user groups differ, both full sets from the updated chat are sent
		// together and replace the current ones. If neither differs, no call is made.
		boolean participantsChanged = !Objects.equals(currentChat.getParticipants(), updatedChat.getParticipants());
		boolean userGroupsChanged = !Objects.equals(currentChat.getUserGroups(), updatedChat.getUserGroups());
		if (!participantsChanged && !userGroupsChanged) {
			return;
		}

		ConversationId conversationId = Ids.conversationId(updatedChat.getId());
		ImmutableSet<PersonId> personIds = Ids.personIds(updatedChat.getParticipants());
		ImmutableSet<UserGroupId> userGroupIds = Ids.userGroupIdsFromString(updatedChat.getUserGroups());
		_messageService.updateConversationParticipants(conversationId, personIds, userGroupIds, null, authCtx);
	}

	private void updateChatTitle(AuthorizationContext authCtx, Chat currentChat, Chat updateChat) {
		// Only MULTI_USER_CHAT allows a title change, judged by the type on the incoming chat. For
		// any other type, a changed title is silently ignored.
		boolean titleUpdateAllowed = updateChat.getType() == ChatType.MULTI_USER_CHAT;
		boolean titleChanged = !Objects.equals(currentChat.getTitle(), updateChat.getTitle());
		if (titleUpdateAllowed && titleChanged) {
			ConversationId conversationId = Ids.conversationId(updateChat.getId());
			_messageService.updateMultiUserConversationTitle(authCtx, conversationId, updateChat.getTitle(), null);
		}
	}

	@CheckForNull
	private DateTime offsetDateFromMessage(AuthorizationContext authCtx, @Nullable String messageId) {
		if (messageId == null) {
			return null;
		}
		ChatMessageId chatMessageId = Ids.chatMessageId(messageId);
		ChatMessage message = _messageService.getMessageById(chatMessageId, authCtx);
		return message.getCreateDate();
	}

	private void checkChangesAreNotDeprecated(@Nullable DateTime since) {
		int changesTTL = _settings.getConversationChangesTTLSeconds();
		// A non-positive TTL turns the check off, and a null since always passes. Example: with a
		// TTL of 3600, now at 12:00 and since at 10:30, since is before 11:00, so
		// DeprecatedChangesException is thrown.
		boolean changesDeprecated = since != null && changesTTL > 0 && since.isBefore(_clock.now().minusSeconds(changesTTL));
		if (changesDeprecated) {
			throw new DeprecatedChangesException();
		}
	}

	private void checkValidTenant(@Nullable ChangeToken token, TenantId requestTenantId) {
		// A null token passes; a token whose tenant differs from the request's tenant is rejected.
		if (token != null && !requestTenantId.equals(token.getTenantId())) {
			throw new IllegalTenantException(token.getTenantId(), requestTenantId);
		}
	}

	@Nonnull
	private static ImmutableSet<ConversationId> conversationIds(List<Chat> chats) {
		return chats.stream()
				.map(chat -> Ids.conversationId(chat.getId()))
				.collect(ImmutableSet.toImmutableSet());
	}
}
