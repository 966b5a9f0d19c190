/*
 * Keeps chats, their participants and groups, messages, read dates and per-user settings in SQL
 * tables through a named-parameter JDBC template, and rebuilds model objects from the rows. Reads
 * on a chat either run the authorization context's check on it first or filter by the shared
 * membership condition; writes that touch several tables run in one transaction. Each new message
 * goes through one insert helper that also moves the chat's last-message columns, which the
 * listing order and the sync queries read. Removals are soft: rows get deleted flags and a fresh
 * modify date, and people who lose access get a LEFT change row.
 */
package de.braretix.onx.message.business;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.ellebex.toro.common.shared.model.InvalidIdServiceException;
import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.ProfileReadRole;
import de.braretix.onx.chat.model.AffectedParticipantsChatMessage;
import de.braretix.onx.chat.model.AttachmentChatMessage;
import de.braretix.onx.chat.model.AttachmentFilter;
import de.braretix.onx.chat.model.ChatAttachment;
import de.braretix.onx.chat.model.ChatMessage;
import de.braretix.onx.chat.model.ChatMessageType;
import de.braretix.onx.chat.model.ConversationCreatedChatMessage;
import de.braretix.onx.chat.model.ConversationTitleChangedChatMessage;
import de.braretix.onx.chat.model.SenderLeftChatMessage;
import de.braretix.onx.chat.model.TextChatMessage;
import de.braretix.onx.common.integration.persistence.DBConversationAlreadyExists;
import de.braretix.onx.common.integration.persistence.DBMessageAlreadyExists;
import de.braretix.onx.common.server.model.HasMoreList;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.model.ChatUserGroupMode;
import de.braretix.onx.message.model.Conversation;
import de.braretix.onx.message.model.ConversationChange;
import de.braretix.onx.message.model.ConversationReadData;
import de.braretix.onx.message.model.ConversationSettings;
import de.braretix.onx.message.model.MessageLoadDirection;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationChangeType;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.message.shared.model.ConversationType;
import de.braretix.onx.usergroup.business.impl.UserGroupService;
import de.braretix.onx.usergroup.model.UserGroup;
import de.braretix.onx.usergroup.model.UserGroupId;

/**
 * The web app's chats on its database: chats with people and user groups as participants, their
 * messages (system messages keep their details as JSON in the message column), read dates,
 * settings, and what changed since a time, for the mobile apps' sync. Every call on a chat checks
 * that the caller takes part in it.
 */
@Service
@ParametersAreNonnullByDefault
public class MessageService {

  /** The chat :conversation has the person :person as participant, directly or through a group. */
  private static final String IS_MEMBER = "(EXISTS (SELECT 1 FROM conversation_participant cp "
      + "WHERE cp.conversation_id = c.id AND cp.participant_id = :person AND NOT cp.deleted "
      + "AND NOT cp.deleted_with_conversation) OR EXISTS (SELECT 1 FROM conversation_user_group cug "
      + "JOIN user_group ug ON ug.id = cug.user_group_id WHERE cug.conversation_id = c.id AND NOT cug.deleted "
      + "AND NOT cug.deleted_with_conversation AND (ug.all_tenant_users AND EXISTS (SELECT 1 FROM person p "
      + "WHERE p.id = :person AND p.tenant_id = ug.tenant_id) OR EXISTS (SELECT 1 FROM user_group_member m "
      + "WHERE m.user_group_id = ug.id AND m.person_id = :person))))";
  /**
   * Ids of the chats the :person parameter belongs to; it ends inside the WHERE clause, so callers
   * append AND conditions or ORDER BY, or embed it as a subquery in IN filters.
   */
  private static final String MY_CONVERSATIONS = "SELECT c.id FROM conversation c WHERE " + IS_MEMBER;
  /**
   * Message rows with the attachment columns beside them; the left join leaves these null for
   * messages without an attachment, so message(ResultSet) maps every type from one query. It ends
   * with a space and no WHERE, so each caller appends its own WHERE clause.
   */
  private static final String MESSAGES = "SELECT m.*, a.document_id, a.document_version_id, a.content_type, "
      + "a.filename, a.file_size, a.image_width, a.image_height FROM conversation_message m "
      + "LEFT JOIN conversation_attachment a ON a.message_id = m.id ";

  private final NamedParameterJdbcTemplate _jdbcTemplate;
  private final UserGroupService _userGroupService;
  /**
   * Supplies the user-group mode and the maximum participant count checked in checkMayAdd and
   * checkParticipantCount.
   */
  private final Settings _settings;
  /**
   * Writes system-message payloads to JSON and reads them back; only json and payload use it.
   */
  private final ObjectMapper _objectMapper = new ObjectMapper();

  @Autowired
  public MessageService(final NamedParameterJdbcTemplate jdbcTemplate, final UserGroupService userGroupService,
      final Settings settings) {
    _jdbcTemplate = jdbcTemplate;
    _userGroupService = userGroupService;
    _settings = settings;
  }

  // --- chats

  @Nonnull
  public Map<ConversationId, Conversation> getRecentConversationsForLoggedInUser(final AuthorizationContext authCtx,
      final int offset, final int limit) {
    // Newest activity first: a chat without messages sorts by its creation date, and c.id breaks
    // ties so that pages cut by offset and limit neither overlap nor skip. conversations() keeps
    // this order in its LinkedHashMap.
    return conversations(_jdbcTemplate.queryForList(MY_CONVERSATIONS
        + " ORDER BY COALESCE(c.last_message_date, c.create_date) DESC, c.id OFFSET :offset LIMIT :limit",
        person(authCtx).addValue("offset", offset).addValue("limit", limit), UUID.class));
  }

  /**
   * Checks read access before loading; conversation() throws InvalidIdServiceException when no row
   * exists.
   */
  @Nonnull
  public Conversation getConversationById(final ConversationId conversationId, final AuthorizationContext authCtx) {
    authCtx.check(conversationId, StaticAction.CONVERSATION_READ);
    return conversation(conversationId);
  }

  /** Whether the person takes part in the chat, directly or through one of its user groups. */
  public boolean isParticipant(final ConversationId conversationId, final PersonId personId) {
    // Reuses the membership subquery with the given person instead of the caller, so it needs no
    // authorization context; EXISTS always yields one row, and Boolean.TRUE.equals turns a null
    // result into false.
    return Boolean.TRUE.equals(_jdbcTemplate.queryForObject("SELECT EXISTS (" + MY_CONVERSATIONS
            + " AND c.id = :conversation)",
        new MapSqlParameterSource("person", personId.getId()).addValue("conversation", conversationId.getId()),
        Boolean.class));
  }

  /**
   * The one-on-one chat of the two people or the chat with the id the client chose, if it exists,
   * is not created again: {@link DBConversationAlreadyExists} names it.
   */
  @Transactional
  @Nonnull
  public Conversation getOrCreateConversation(final ConversationType type, final ImmutableSet<PersonId> personIds,
      final ImmutableSet<UserGroupId> userGroupIds, @Nullable final String title, @Nullable final UUID clientId,
      final AuthorizationContext authCtx) {
    final PersonId me = authCtx.getUserId();
    // A client-chosen id already taken by any chat ends the call before anything is written, so a
    // client resending the same create gets that id back in the exception.
    if (clientId != null && exists("SELECT EXISTS (SELECT 1 FROM conversation WHERE id = :id)",
        new MapSqlParameterSource("id", clientId))) {
      throw new DBConversationAlreadyExists(new ConversationId(clientId));
    }
    // The caller always takes part: passing oneself or not gives the same set, e.g. persons {7}
    // and caller 3 give {3, 7}.
    final Set<PersonId> participants = Sets.union(personIds, ImmutableSet.of(me)).immutableCopy();
    if (type == ConversationType.ONE_ON_ONE) {
      // One-on-one needs exactly one other person: persons {3} with caller 3 give a set of one and
      // fail, {5, 7} with caller 3 give three and fail.
      if (participants.size() != 2 || !userGroupIds.isEmpty()) {
        throw new IllegalArgumentException("A one-on-one chat is between two people");
      }
      // With two members and the caller among them, the difference holds exactly one person.
      final PersonId other = Sets.difference(participants, ImmutableSet.of(me)).iterator().next();
      // Looks in the caller's tenant for a one-on-one chat where both people have a participant
      // row not flagged with a chat deletion; since the upserts key rows on chat and person, a
      // count of 2 means both.
      final List<UUID> existing = _jdbcTemplate.queryForList("SELECT c.id FROM conversation c "
          + "WHERE c.type = 'ONE_ON_ONE' AND c.tenant_id = :tenant AND 2 = (SELECT count(*) FROM "
          + "conversation_participant cp WHERE cp.conversation_id = c.id AND cp.participant_id IN (:me, :other) "
          + "AND NOT cp.deleted_with_conversation)", new MapSqlParameterSource("tenant", tenant(authCtx))
          .addValue("me", me.getId()).addValue("other", other.getId()), UUID.class);
      // An existing chat is reported by exception rather than returned; the caller reads its id
      // from the exception.
      if (!existing.isEmpty()) {
        throw new DBConversationAlreadyExists(new ConversationId(existing.get(0)));
      }
    }
    // Permission and size checks run after the duplicate checks and before any insert, so a
    // failing check writes no rows.
    checkMayAdd(participants, userGroupIds, authCtx);

    // The client's id, if given, becomes the chat's id; it was found free above.
    final ConversationId conversationId = new ConversationId(clientId != null ? clientId : UUID.randomUUID());
    // Only a group chat keeps a title; other types store null even when one is passed. create_date
    // uses localtimestamp, the same clock getChatTime reports.
    _jdbcTemplate.update("INSERT INTO conversation (id, title, type, tenant_id, create_date) "
        + "VALUES (:id, :title, :type, :tenant, localtimestamp)", new MapSqlParameterSource("id", conversationId.getId())
        .addValue("title", type == ConversationType.MULTI_USER_CHAT ? title : null).addValue("type", type.name())
        .addValue("tenant", tenant(authCtx)));
    // Participant and group rows are written as present; the same upserts later flip their deleted
    // flags.
    setParticipants(conversationId, participants.stream().map(PersonId::getId).collect(Collectors.toSet()), true);
    setUserGroups(conversationId, userGroupIds, true);
    // Only a group chat opens with a CONVERSATION_CREATED message whose JSON keeps the title; a
    // HashMap is used because Map.of rejects a null title.
    if (type == ConversationType.MULTI_USER_CHAT) {
      final Map<String, Object> payload = new HashMap<>();
      payload.put("title", title);
      addMessage(conversationId, ChatMessageType.CONVERSATION_CREATED, json(payload), me, null);
    }
    // Reloaded from the tables, so the result shows what was stored.
    return conversation(conversationId);
  }

  /** Deletes the chat for all its participants, who all leave it. */
  @Transactional
  public void deleteConversation(final ConversationId conversationId, final AuthorizationContext authCtx) {
    authCtx.check(conversationId, StaticAction.CONVERSATION_READ);
    // Members are read before the rows are flagged: once flagged, the membership condition no
    // longer matches them and this set would be empty.
    final Set<Long> members = memberIds(conversationId);
    final MapSqlParameterSource id = new MapSqlParameterSource("id", conversationId.getId());
    // Flags every participant and group row with the chat's deletion instead of deleting them,
    // leaving their own deleted flags alone; conversations() and the membership condition skip
    // flagged rows.
    _jdbcTemplate.update("UPDATE conversation_participant SET deleted_with_conversation = TRUE, "
        + "modify_date = localtimestamp WHERE conversation_id = :id", id);
    _jdbcTemplate.update("UPDATE conversation_user_group SET deleted_with_conversation = TRUE, "
        + "modify_date = localtimestamp WHERE conversation_id = :id", id);
    // The deletion is recorded as a message, which moves the chat's last-message columns; the
    // message listings leave CONVERSATION_DELETED out.
    addMessage(conversationId, ChatMessageType.CONVERSATION_DELETED, null, authCtx.getUserId(), null);
    // Each former member gets a LEFT change row, which getRecentConversationChangesForLoggedInUser
    // reports to their sync.
    left(conversationId, members);
  }

  /**
   * Replaces the people and user groups of a group chat; a system message tells who was added and
   * who was removed (or that the caller left).
   */
  @Transactional
  public void updateConversationParticipants(final ConversationId conversationId,
      final ImmutableSet<PersonId> personIds, final ImmutableSet<UserGroupId> userGroupIds,
      @Nullable final Object notUsed, final AuthorizationContext authCtx) {
    // Loading through getConversationById runs the read check and gives the current people and
    // groups to diff against.
    final Conversation conversation = getConversationById(conversationId, authCtx);
    if (conversation.getType() != ConversationType.MULTI_USER_CHAT) {
      throw new IllegalArgumentException("Only a group chat's participants change");
    }
    final PersonId me = authCtx.getUserId();
    // The new sets replace the old: current {3, 5} and requested {3, 7} give added {7} and removed
    // {5}. Leaving yourself out of the requested set removes you.
    final Set<PersonId> addedPersons = Sets.difference(personIds, conversation.getParticipants()).immutableCopy();
    final Set<PersonId> removedPersons = Sets.difference(conversation.getParticipants(), personIds).immutableCopy();
    final Set<UserGroupId> addedGroups = Sets.difference(userGroupIds, conversation.getUserGroups()).immutableCopy();
    final Set<UserGroupId> removedGroups = Sets.difference(conversation.getUserGroups(), userGroupIds).immutableCopy();
    // Only additions need permission; checkMayAdd applies the participant limit to them, and the
    // next line applies it to the whole requested set.
    checkMayAdd(addedPersons, addedGroups, authCtx);
    checkParticipantCount(personIds);
    // Members, direct and through groups, before the change; compared with the set after, it finds
    // who lost access, including people who only belonged through a removed group.
    final Set<Long> membersBefore = memberIds(conversationId);

    // Additions are written before removals; the two sets never overlap, as both are differences
    // of the same two sets.
    setParticipants(conversationId, ids(addedPersons), true);
    setParticipants(conversationId, ids(removedPersons), false);
    setUserGroups(conversationId, addedGroups, true);
    setUserGroups(conversationId, removedGroups, false);

    // Read after the writes, so people removed directly but still in a remaining group count as
    // members.
    final Set<Long> membersAfter = memberIds(conversationId);
    if (!addedPersons.isEmpty() || !addedGroups.isEmpty()) {
      // Payload shape: affected_list holds objects with an id, affected_user_groups holds group id
      // strings; message(ResultSet) reads these same keys back.
      addMessage(conversationId, ChatMessageType.ADDED_TO_CONVERSATION, json(Map.of(
          "affected_list", profiles(ids(addedPersons)), "affected_user_groups", groupIds(addedGroups))), me, null);
    }
    if (!removedPersons.isEmpty() || !removedGroups.isEmpty()) {
      // Removed people still members through a group, e.g. person 5 removed directly but in a
      // remaining group gives staying {5}.
      final Set<Long> staying = Sets.intersection(ids(removedPersons), membersAfter).immutableCopy();
      // A caller removing only themselves counts as leaving, and the message says whether they
      // still see the chat through a group; any other removal becomes REMOVED_FROM_CONVERSATION.
      if (removedPersons.equals(Set.of(me)) && removedGroups.isEmpty()) {
        addMessage(conversationId, ChatMessageType.LEFT_CONVERSATION,
            json(Map.of("sender_is_staying_in_user_group", staying.contains(me.getId()))), me, null);
      } else {
        addMessage(conversationId, ChatMessageType.REMOVED_FROM_CONVERSATION, json(Map.of(
            "affected_list", profiles(ids(removedPersons)), "affected_user_groups", groupIds(removedGroups),
            "removed_person_ids_staying_in_user_groups", profiles(staying))), me, null);
      }
    }
    // Only those who lost access entirely get a LEFT change; a person removed but staying through
    // a group gets none.
    left(conversationId, Sets.difference(membersBefore, membersAfter));
  }

  @Transactional
  public void updateMultiUserConversationTitle(final AuthorizationContext authCtx,
      final ConversationId conversationId, final String title, @Nullable final Object notUsed) {
    final Conversation conversation = getConversationById(conversationId, authCtx);
    if (conversation.getType() != ConversationType.MULTI_USER_CHAT) {
      throw new IllegalArgumentException("Only a group chat has a title");
    }
    // A chat without a custom title records the empty string as old title, since Map.of refuses
    // null values.
    final String oldTitle = conversation.getCustomTitle() == null ? "" : conversation.getCustomTitle();
    _jdbcTemplate.update("UPDATE conversation SET title = :title WHERE id = :id",
        new MapSqlParameterSource("id", conversationId.getId()).addValue("title", title));
    // Recorded as a system message holding both titles, which also moves the chat's last-message
    // date.
    addMessage(conversationId, ChatMessageType.CONVERSATION_TITLE_CHANGED,
        json(Map.of("old_title", oldTitle, "new_title", title)), authCtx.getUserId(), null);
  }

  // --- read state

  public void markConversationAsRead(final AuthorizationContext authCtx, final ConversationId conversationId,
      final DateTime readDate) {
    // After the read check, markRead keeps the later of the stored and the given date.
    authCtx.check(conversationId, StaticAction.CONVERSATION_READ);
    markRead(authCtx, conversationId, readDate);
  }

  /** Per chat the caller's unread messages (those of others after the read date) and read date. */
  @Nonnull
  public Map<ConversationId, ConversationReadData> getUnreadMessagesCountForConversations(
      final AuthorizationContext authCtx, final ImmutableSet<ConversationId> conversationIds) {
    final Map<ConversationId, ConversationReadData> result = new HashMap<>();
    if (!conversationIds.isEmpty()) {
      // One row per requested chat that exists: without a read date row the left join gives null,
      // and then every message by others counts as unread; the caller's own messages never count.
      // Ids without a chat row are absent from the map.
      _jdbcTemplate.query("SELECT c.id, r.read_date, (SELECT count(*) FROM conversation_message m "
          + "WHERE m.conversation_id = c.id AND m.from_person_id <> :person AND (r.read_date IS NULL "
          + "OR m.create_date > r.read_date)) AS unread FROM conversation c LEFT JOIN "
          + "conversation_participant_read_date r ON r.conversation_id = c.id AND r.participant_id = :person "
          + "WHERE c.id IN (:ids)", person(authCtx).addValue("ids", uuids(conversationIds)), row -> {
            result.put(new ConversationId(row.getObject("id", UUID.class)),
                new ConversationReadData(row.getInt("unread"), dateTime(row.getTimestamp("read_date"))));
          });
    }
    return result;
  }

  /** The newest message of each chat, for its teaser. */
  @Nonnull
  public Map<ConversationId, ChatMessage> getLatestChatMessage(final ImmutableSet<ConversationId> conversationIds,
      final AuthorizationContext authCtx) {
    if (conversationIds.isEmpty()) {
      return Map.of();
    }
    // DISTINCT ON keeps the first row per chat under the ORDER BY, i.e. its newest message; the
    // membership subquery drops chats the caller isn't in, so they are missing from the map rather
    // than failing.
    return messages("SELECT DISTINCT ON (m.conversation_id) * FROM (" + MESSAGES
            + "WHERE m.conversation_id IN (:ids) AND m.conversation_id IN (" + MY_CONVERSATIONS
            + ")) m ORDER BY m.conversation_id, m.create_date DESC",
        person(authCtx).addValue("ids", uuids(conversationIds))).stream()
        .collect(Collectors.toMap(ChatMessage::getConversationId, message -> message));
  }

  // --- messages

  /** The messages older than the offset date (all while it is null), newest first. */
  @Nonnull
  public HasMoreList<ChatMessage> getMessagesByConversation(final ConversationId conversationId,
      @Nullable final DateTime offsetDate, final int limit, final MessageLoadDirection direction,
      final AuthorizationContext authCtx) {
    authCtx.check(conversationId, StaticAction.CONVERSATION_READ);
    // Fetches one row more than the limit so hasMore can tell whether older messages remain; the
    // CAST lets the database type a null offset, which then turns the date filter off.
    return hasMore(messages(MESSAGES + "WHERE m.conversation_id = :id AND m.message_type <> 'CONVERSATION_DELETED' "
        + "AND (CAST(:offset AS TIMESTAMP) IS NULL OR m.create_date < :offset) ORDER BY m.create_date DESC LIMIT :limit",
        new MapSqlParameterSource("id", conversationId.getId()).addValue("offset", timestamp(offsetDate))
            .addValue("limit", limit + 1)), limit);
  }

  /** The attachment messages older than the offset date, newest first, of the kinds the filter names. */
  @Nonnull
  public HasMoreList<AttachmentChatMessage> getConversationAttachments(final ConversationId conversationId,
      final int limit, @Nullable final DateTime offsetDate, @Nullable final AttachmentFilter filter,
      final AuthorizationContext authCtx) {
    authCtx.check(conversationId, StaticAction.CONVERSATION_READ);
    // Images and videos count as media; any filter not named here takes the attachments that are
    // neither images nor videos.
    final String media = "(a.content_type LIKE 'image/%' OR a.content_type LIKE 'video/%')";
    final String condition = filter == null || filter == AttachmentFilter.ALL ? "TRUE"
        : filter == AttachmentFilter.IMAGES ? "a.content_type LIKE 'image/%'"
        : filter == AttachmentFilter.VIDEOS ? "a.content_type LIKE 'video/%'"
        : filter == AttachmentFilter.MEDIA ? media : "NOT " + media;
    // Only ATTACHMENT_CHAT_MESSAGE rows pass, so the cast matches what message(ResultSet) builds
    // for that type; the limit plus one again feeds hasMore.
    final List<AttachmentChatMessage> messages = messages(MESSAGES + "WHERE m.conversation_id = :id "
            + "AND m.message_type = 'ATTACHMENT_CHAT_MESSAGE' AND " + condition
            + " AND (CAST(:offset AS TIMESTAMP) IS NULL OR m.create_date < :offset) ORDER BY m.create_date DESC LIMIT :limit",
        new MapSqlParameterSource("id", conversationId.getId()).addValue("offset", timestamp(offsetDate))
            .addValue("limit", limit + 1)).stream().map(AttachmentChatMessage.class::cast).collect(Collectors.toList());
    return hasMore(messages, limit);
  }

  /**
   * The message is loaded first because its chat is needed for the check; an unknown id fails with
   * InvalidIdServiceException before any check.
   */
  @Nonnull
  public ChatMessage getMessageById(final ChatMessageId messageId, final AuthorizationContext authCtx) {
    final ChatMessage message = message(messageId);
    authCtx.check(message.getConversationId(), StaticAction.CONVERSATION_READ);
    return message;
  }

  @Transactional
  @Nonnull
  public ChatMessage addTextChatMessage(final ConversationId conversationId, final String text,
      @Nullable final UUID clientId, final boolean markAsRead, final AuthorizationContext authCtx) {
    return addUserMessage(conversationId, ChatMessageType.CHAT_MESSAGE, text, null, clientId, markAsRead, authCtx);
  }

  @Transactional
  @Nonnull
  public ChatMessage addAttachmentChatMessage(final ConversationId conversationId, final ChatAttachment attachment,
      @Nullable final UUID clientId, final boolean markAsRead, final AuthorizationContext authCtx) {
    return addUserMessage(conversationId, ChatMessageType.ATTACHMENT_CHAT_MESSAGE, null, attachment, clientId,
        markAsRead, authCtx);
  }

  /** Deletes the caller's own message: it stays as a deleted message, without its content. */
  @Transactional
  @Nonnull
  public ChatMessage deleteMessage(final ChatMessageId messageId, final AuthorizationContext authCtx) {
    final ChatMessage message = getMessageById(messageId, authCtx);
    // Compares the author with the caller; a system message by the caller passes this test but is
    // left unchanged below and returned as it is.
    if (!message.getSentFrom().equals(authCtx.getUserId())) {
      throw new PermissionDeniedException("Only the author deletes a message");
    }
    if (message.getType() == ChatMessageType.CHAT_MESSAGE || message.getType() == ChatMessageType.ATTACHMENT_CHAT_MESSAGE) {
      final MapSqlParameterSource id = new MapSqlParameterSource("id", messageId.getId());
      // The attachment row goes first, then the message becomes DELETED_CHAT_MESSAGE without text;
      // modify_date moves so getUpdatedMessagesForLoggedInUser, which filters on it, sends the
      // change.
      _jdbcTemplate.update("DELETE FROM conversation_attachment WHERE message_id = :id", id);
      _jdbcTemplate.update("UPDATE conversation_message SET message_type = 'DELETED_CHAT_MESSAGE', message = NULL, "
          + "modify_date = localtimestamp WHERE id = :id", id);
      // last_message_update also moves, which getUpdatedConversationsForLoggedInUser checks.
      _jdbcTemplate.update("UPDATE conversation SET last_message_update = localtimestamp WHERE id = :conversation",
          new MapSqlParameterSource("conversation", message.getConversationId().getId()));
    }
    // Reloaded so the result has the new type; it maps through the default branch to a plain
    // ChatMessage.
    return message(messageId);
  }

  // --- changes since a time, for the mobile apps' sync

  /** The chats that the caller was added to since then. */
  @Nonnull
  public ImmutableSet<ConversationId> getRecentlyJoinedConversations(final AuthorizationContext authCtx,
      final DateTime since) {
    // A participant row's modify_date moves on insert and on every upsert, so being added again
    // also counts; joining only through a group does not match here.
    return _jdbcTemplate.queryForList(MY_CONVERSATIONS + " AND EXISTS (SELECT 1 FROM conversation_participant j "
            + "WHERE j.conversation_id = c.id AND j.participant_id = :person AND j.modify_date > :since)",
        person(authCtx).addValue("since", timestamp(since)), UUID.class)
        .stream().map(ConversationId::new).collect(ImmutableSet.toImmutableSet());
  }

  /** The caller's chats that were created, got messages or changed participants since then. */
  @Nonnull
  public Map<ConversationId, Conversation> getUpdatedConversationsForLoggedInUser(final AuthorizationContext authCtx,
      final DateTime since) {
    // A chat counts as changed if created, given a new or deleted message, or if any of its
    // participant or group rows was touched after the given time.
    return conversations(_jdbcTemplate.queryForList(MY_CONVERSATIONS + " AND (c.create_date > :since "
            + "OR c.last_message_update > :since OR EXISTS (SELECT 1 FROM conversation_participant u "
            + "WHERE u.conversation_id = c.id AND u.modify_date > :since) OR EXISTS (SELECT 1 FROM "
            + "conversation_user_group u WHERE u.conversation_id = c.id AND u.modify_date > :since))",
        person(authCtx).addValue("since", timestamp(since)), UUID.class));
  }

  /** The caller's one-on-one chats whose other person changed since then. */
  @Nonnull
  public Map<ConversationId, Conversation> getOneOnOneConversationsWithUpdatedUsersForLoggedInUser(
      final AuthorizationContext authCtx, final DateTime since) {
    // Looks at the person rows of the other participants, so a change to the partner's person row
    // makes the chat count as updated.
    return conversations(_jdbcTemplate.queryForList(MY_CONVERSATIONS + " AND c.type = 'ONE_ON_ONE' AND EXISTS ("
            + "SELECT 1 FROM conversation_participant o JOIN person p ON p.id = o.participant_id "
            + "WHERE o.conversation_id = c.id AND o.participant_id <> :person AND p.modify_date > :since)",
        person(authCtx).addValue("since", timestamp(since)), UUID.class));
  }

  /** The messages of the chats that changed since then (all while it is null), newest first. */
  @Nonnull
  public Collection<ChatMessage> getUpdatedMessagesForLoggedInUser(final AuthorizationContext authCtx,
      final ImmutableSet<ConversationId> conversationIds, @Nullable final DateTime since, final int max) {
    if (conversationIds.isEmpty()) {
      return List.of();
    }
    // Filters on modify_date rather than create date, so deleted messages, whose modify_date
    // moves, come again with their new type; a null since returns up to max newest messages of the
    // chats.
    return messages(MESSAGES + "WHERE m.conversation_id IN (:ids) AND m.message_type <> 'CONVERSATION_DELETED' "
            + "AND m.conversation_id IN (" + MY_CONVERSATIONS + ") "
            + "AND (CAST(:since AS TIMESTAMP) IS NULL OR m.modify_date > :since) ORDER BY m.create_date DESC LIMIT :max",
        person(authCtx).addValue("ids", uuids(conversationIds)).addValue("since", timestamp(since))
            .addValue("max", max));
  }

  /** The people of the caller's chats who changed since then, and all of the recently joined ones. */
  @Nonnull
  public Set<PersonId> getUpdatedPersonsForLoggedInUser(final AuthorizationContext authCtx,
      final ImmutableSet<ConversationId> recentlyJoined, final DateTime since) {
    // Every person of a recently joined chat is included whatever their date, since the client has
    // not seen them; DISTINCT collapses people shared by several chats.
    return _jdbcTemplate.queryForList("SELECT DISTINCT p.id FROM person p JOIN conversation_participant cp "
            + "ON cp.participant_id = p.id WHERE cp.conversation_id IN (" + MY_CONVERSATIONS + ") "
            + "AND (p.modify_date > :since OR cp.conversation_id IN (:joined))",
        person(authCtx).addValue("since", timestamp(since)).addValue("joined", uuidsOrNone(recentlyJoined)), Long.class)
        .stream().map(PersonId::new).collect(Collectors.toSet());
  }

  /** The user groups of the caller's chats that changed since then, and all of the recently joined ones. */
  @Nonnull
  public ImmutableSet<UserGroupId> getUpdatedUserGroupsForLoggedInUser(final AuthorizationContext authCtx,
      final ImmutableSet<ConversationId> recentlyJoined, final DateTime since) {
    // A group counts if the group itself or its link to the chat changed after the time, or if the
    // chat was joined recently.
    return _jdbcTemplate.queryForList("SELECT DISTINCT ug.id FROM user_group ug JOIN conversation_user_group cug "
            + "ON cug.user_group_id = ug.id WHERE cug.conversation_id IN (" + MY_CONVERSATIONS + ") "
            + "AND (ug.modify_date > :since OR cug.modify_date > :since OR cug.conversation_id IN (:joined))",
        person(authCtx).addValue("since", timestamp(since)).addValue("joined", uuidsOrNone(recentlyJoined)), UUID.class)
        .stream().map(UserGroupId::new).collect(ImmutableSet.toImmutableSet());
  }

  /** What happened to the caller in chats since then: the chats they left. */
  @Nonnull
  public Collection<ConversationChange> getRecentConversationChangesForLoggedInUser(final AuthorizationContext authCtx,
      final DateTime since) {
    // Oldest first; in this class only left() writes these rows, always with type LEFT.
    return _jdbcTemplate.query("SELECT * FROM conversation_change WHERE person_id = :person AND create_date > :since "
            + "ORDER BY create_date", person(authCtx).addValue("since", timestamp(since)),
        (row, i) -> new ConversationChange(ConversationChangeType.valueOf(row.getString("change_type")),
            new ConversationId(row.getObject("conversation_id", UUID.class)), dateTime(row.getTimestamp("create_date"))));
  }

  /**
   * Only the caller's own settings rows, and only of chats the caller still belongs to.
   */
  @Nonnull
  public ImmutableCollection<ConversationSettings> getUpdatedConversationSettingsForLoggedInUser(
      final AuthorizationContext authCtx, final DateTime since) {
    return ImmutableList.copyOf(_jdbcTemplate.query("SELECT * FROM conversation_settings s WHERE "
            + "s.participant_id = :person AND s.modify_date > :since AND s.conversation_id IN (" + MY_CONVERSATIONS + ")",
        person(authCtx).addValue("since", timestamp(since)), (row, i) -> settings(row)));
  }

  // --- chat settings

  /** The caller's settings of the chats; a chat without stored ones has the defaults (not muted). */
  @Nonnull
  public ImmutableMap<ConversationId, ConversationSettings> getConversationsSettingsOrDefaults(
      final ImmutableSet<ConversationId> conversationIds, final AuthorizationContext authCtx) {
    final ImmutableMap.Builder<ConversationId, ConversationSettings> result = ImmutableMap.builder();
    if (!conversationIds.isEmpty()) {
      // The left join keeps every requested chat that exists; a null conversation_id from the
      // settings side means no stored row, and then the defaults take the chat's create date as
      // modify date.
      _jdbcTemplate.query("SELECT c.id, c.create_date, s.* FROM conversation c LEFT JOIN conversation_settings s "
              + "ON s.conversation_id = c.id AND s.participant_id = :person WHERE c.id IN (:ids)",
          person(authCtx).addValue("ids", uuids(conversationIds)), row -> {
            final ConversationId id = new ConversationId(row.getObject("id", UUID.class));
            result.put(id, row.getObject("conversation_id") != null ? settings(row)
                : new ConversationSettings(id, authCtx.getUserId(), false, false, dateTime(row.getTimestamp("create_date"))));
          });
    }
    return result.build();
  }

  public void setConversationSettings(final ConversationSettings settings, final AuthorizationContext authCtx) {
    authCtx.check(settings.getConversationId(), StaticAction.CONVERSATION_READ);
    // Upsert keyed on chat and caller: the first call inserts, later ones overwrite muted and
    // hidden and move modify_date, which the settings sync reads. The caller's id is stored, not
    // the one in the settings object.
    _jdbcTemplate.update("INSERT INTO conversation_settings (conversation_id, participant_id, muted, hidden, "
        + "create_date, modify_date) VALUES (:id, :person, :muted, :hidden, localtimestamp, localtimestamp) "
        + "ON CONFLICT (conversation_id, participant_id) DO UPDATE SET muted = :muted, hidden = :hidden, "
        + "modify_date = localtimestamp", person(authCtx).addValue("id", settings.getConversationId().getId())
        .addValue("muted", settings.isMuted()).addValue("hidden", settings.isHidden()));
  }

  /** The database's time, which all nodes share. */
  @Nonnull
  public DateTime getChatTime() {
    // localtimestamp is the start time of the current transaction, without time zone.
    return dateTime(_jdbcTemplate.queryForObject("SELECT localtimestamp", Map.of(), Timestamp.class));
  }

  // --- helpers

  @Nonnull
  private ChatMessage addUserMessage(final ConversationId conversationId, final ChatMessageType type,
      @Nullable final String text, @Nullable final ChatAttachment attachment, @Nullable final UUID clientId,
      final boolean markAsRead, final AuthorizationContext authCtx) {
    // Read access suffices to post. A client-chosen id already used by any message fails before
    // the insert, so a resend is detected.
    authCtx.check(conversationId, StaticAction.CONVERSATION_READ);
    if (clientId != null && exists("SELECT EXISTS (SELECT 1 FROM conversation_message WHERE id = :id)",
        new MapSqlParameterSource("id", clientId))) {
      throw new DBMessageAlreadyExists(new ChatMessageId(clientId));
    }
    // The message row goes in first so the attachment row can point at its id.
    final ChatMessageId messageId = addMessage(conversationId, type, text, authCtx.getUserId(), clientId);
    if (attachment != null) {
      _jdbcTemplate.update("INSERT INTO conversation_attachment (id, message_id, document_id, document_version_id, "
          + "content_type, filename, file_size, image_height, image_width, create_date) VALUES (:id, :message, "
          + ":document, :version, :type, :name, :size, :height, :width, localtimestamp)",
          new MapSqlParameterSource("id", UUID.randomUUID()).addValue("message", messageId.getId())
              .addValue("document", attachment.getDocumentId()).addValue("version", attachment.getDocumentVersionId())
              .addValue("type", attachment.getContentType()).addValue("name", attachment.getFilename())
              .addValue("size", (int) attachment.getSize()).addValue("height", attachment.getImageHeight())
              .addValue("width", attachment.getImageWidth()));
    }
    // Reloaded to get the create date the database set, which becomes the read date when
    // markAsRead is set.
    final ChatMessage message = message(messageId);
    if (markAsRead) {
      markRead(authCtx, conversationId, message.getCreateDate());
    }
    return message;
  }

  private void markRead(final AuthorizationContext authCtx, final ConversationId conversationId,
      final DateTime readDate) {
    // Upsert; GREATEST keeps the later date, so an older date never moves the read date back:
    // stored 10:05 and given 10:00 keep 10:05.
    _jdbcTemplate.update("INSERT INTO conversation_participant_read_date (conversation_id, participant_id, read_date) "
        + "VALUES (:id, :person, :date) ON CONFLICT (conversation_id, participant_id) "
        + "DO UPDATE SET read_date = GREATEST(conversation_participant_read_date.read_date, :date)",
        person(authCtx).addValue("id", conversationId.getId()).addValue("date", timestamp(readDate)));
  }

  /** The message, whoever asks. */
  @Nonnull
  private ChatMessage message(final ChatMessageId messageId) {
    // No access check here; getMessageById checks the message's chat, and the other callers
    // checked it before.
    final List<ChatMessage> messages = messages(MESSAGES + "WHERE m.id = :id",
        new MapSqlParameterSource("id", messageId.getId()));
    if (messages.isEmpty()) {
      throw new InvalidIdServiceException("No message " + messageId);
    }
    return messages.get(0);
  }

  @Nonnull
  private ChatMessageId addMessage(final ConversationId conversationId, final ChatMessageType type,
      @Nullable final String message, final PersonId author, @Nullable final UUID clientId) {
    // A client id keeps the message id stable across resends.
    final UUID id = clientId != null ? clientId : UUID.randomUUID();
    // clock_timestamp() gives the current time even inside a transaction, unlike localtimestamp,
    // so several messages written in one call get increasing create dates.
    _jdbcTemplate.update("INSERT INTO conversation_message (id, conversation_id, message, message_type, from_person_id, "
        + "create_date, modify_date) VALUES (:id, :conversation, :message, :type, :author, clock_timestamp(), "
        + "clock_timestamp())", new MapSqlParameterSource("id", id).addValue("conversation", conversationId.getId())
        .addValue("message", message).addValue("type", type.name()).addValue("author", author.getId()));
    // Copies the new message's id and date onto its chat from the row just written; listings sort
    // by last_message_date and the sync reads last_message_update.
    _jdbcTemplate.update("UPDATE conversation c SET last_message_id = m.id, last_message_date = m.create_date, "
        + "last_message_update = m.create_date FROM conversation_message m WHERE m.id = :id AND c.id = m.conversation_id",
        new MapSqlParameterSource("id", id));
    return new ChatMessageId(id);
  }

  private void checkMayAdd(final Set<PersonId> personIds, final Set<UserGroupId> userGroupIds,
      final AuthorizationContext authCtx) {
    // Each person's profile must come back from filterRoles for a profile read role, otherwise the
    // whole request fails.
    final Set<ProfileId> profiles = personIds.stream().map(PersonId::asProfileId).collect(Collectors.toSet());
    if (!authCtx.filterRoles(profiles.stream().map(ProfileReadRole::of)
        .collect(ImmutableSet.toImmutableSet())).containsAll(profiles)) {
      throw new PermissionDeniedException("Not every person may take part: " + personIds);
    }
    // Likewise every group must survive the caller's read filter.
    if (!_userGroupService.filterUserGroupsWithRoleRead(userGroupIds, authCtx.getUserId()).containsAll(userGroupIds)) {
      throw new PermissionDeniedException("Not every user group may take part: " + userGroupIds);
    }
    // The chat setting decides whether groups may take part at all and whether the all-users group
    // is excluded.
    final ChatUserGroupMode mode = _settings.getChatUserGroupMode();
    if (!userGroupIds.isEmpty() && mode == ChatUserGroupMode.NO_USER_GROUPS) {
      throw new IllegalArgumentException("Chats have no user groups here");
    }
    // The all-users group is only looked up in that mode; otherwise allUsers stays null and the
    // next test passes.
    final UserGroup allUsers = mode == ChatUserGroupMode.USER_GROUPS_WITHOUT_ALL_USERS_GROUP
        ? _userGroupService.getAllUsersGroup(new TenantId(tenant(authCtx))) : null;
    if (allUsers != null && userGroupIds.contains(allUsers.getGroupId())) {
      throw new IllegalArgumentException("The group of all users takes part in no chat here");
    }
    // The limit counts people only; groups add nothing to it.
    checkParticipantCount(personIds);
  }

  private void checkParticipantCount(final Set<PersonId> personIds) {
    // With a maximum of 50, 51 people fail and 50 pass.
    if (personIds.size() > _settings.getMaxParticipantsInConversation()) {
      throw new IllegalArgumentException("Too many participants: " + personIds.size());
    }
  }

  private void setParticipants(final ConversationId conversationId, final Set<Long> personIds, final boolean present) {
    for (Long personId : personIds) {
      // One upsert per person: a new row, or an existing row whose deleted flag is set to the new
      // state while deleted_with_conversation stays as it was. modify_date moves either way, which
      // the sync queries read.
      _jdbcTemplate.update("INSERT INTO conversation_participant (conversation_id, participant_id, deleted, "
          + "deleted_with_conversation, create_date, modify_date) VALUES (:id, :person, :deleted, FALSE, "
          + "localtimestamp, localtimestamp) ON CONFLICT (conversation_id, participant_id) DO UPDATE SET "
          + "deleted = :deleted, modify_date = localtimestamp", new MapSqlParameterSource("id", conversationId.getId())
          .addValue("person", personId).addValue("deleted", !present));
    }
  }

  private void setUserGroups(final ConversationId conversationId, final Set<UserGroupId> groupIds,
      final boolean present) {
    for (UserGroupId groupId : groupIds) {
      // Same upsert for groups; a removed group keeps its row with deleted set, so adding it again
      // updates that row instead of conflicting.
      _jdbcTemplate.update("INSERT INTO conversation_user_group (conversation_id, user_group_id, deleted, "
          + "deleted_with_conversation, create_date, modify_date) VALUES (:id, :group, :deleted, FALSE, "
          + "localtimestamp, localtimestamp) ON CONFLICT (conversation_id, user_group_id) DO UPDATE SET "
          + "deleted = :deleted, modify_date = localtimestamp", new MapSqlParameterSource("id", conversationId.getId())
          .addValue("group", groupId.getId()).addValue("deleted", !present));
    }
  }

  /** The people taking part in the chat now, directly or through its user groups. */
  @Nonnull
  private Set<Long> memberIds(final ConversationId conversationId) {
    // Tests each person of the chat's tenant with the membership condition, its :person parameter
    // replaced by p.id, so only people of that tenant can be returned.
    return new HashSet<>(_jdbcTemplate.queryForList("SELECT p.id FROM person p JOIN conversation c "
        + "ON c.tenant_id = p.tenant_id WHERE c.id = :id AND " + IS_MEMBER.replace(":person", "p.id"),
        new MapSqlParameterSource("id", conversationId.getId()), Long.class));
  }

  private void left(final ConversationId conversationId, final Set<Long> personIds) {
    for (Long personId : personIds) {
      // One row per person and call; a person who loses access twice gets two rows.
      _jdbcTemplate.update("INSERT INTO conversation_change (conversation_id, person_id, change_type, create_date) "
          + "VALUES (:id, :person, 'LEFT', localtimestamp)",
          new MapSqlParameterSource("id", conversationId.getId()).addValue("person", personId));
    }
  }

  @Nonnull
  private Conversation conversation(final ConversationId conversationId) {
    // Goes through the batch loader with one id; a missing row gives null from the map and so the
    // exception.
    final Conversation conversation = conversations(List.of(conversationId.getId())).get(conversationId);
    if (conversation == null) {
      throw new InvalidIdServiceException("No chat " + conversationId);
    }
    return conversation;
  }

  /** The chats of the ids, in their order. */
  @Nonnull
  private Map<ConversationId, Conversation> conversations(final List<UUID> ids) {
    final Map<ConversationId, Conversation> result = new LinkedHashMap<>();
    if (ids.isEmpty()) {
      return result;
    }
    final MapSqlParameterSource parameters = new MapSqlParameterSource("ids", ids);
    final Map<UUID, Set<PersonId>> participants = new HashMap<>();
    final Map<UUID, Set<PersonId>> deletedParticipants = new HashMap<>();
    // Participants are split by their deleted flag; rows flagged with a chat deletion are skipped.
    // Ordering by create date and id keeps the sets' order stable.
    _jdbcTemplate.query("SELECT * FROM conversation_participant WHERE conversation_id IN (:ids) "
        + "AND NOT deleted_with_conversation ORDER BY create_date, participant_id", parameters, row -> {
          (row.getBoolean("deleted") ? deletedParticipants : participants)
              .computeIfAbsent(row.getObject("conversation_id", UUID.class), id -> new LinkedHashSet<>())
              .add(new PersonId(row.getLong("participant_id")));
        });
    final Map<UUID, Set<UserGroupId>> userGroups = new HashMap<>();
    // Removed groups are left out entirely, unlike removed people, which the model keeps as
    // deleted participants.
    _jdbcTemplate.query("SELECT * FROM conversation_user_group WHERE conversation_id IN (:ids) AND NOT deleted "
        + "AND NOT deleted_with_conversation", parameters, row -> {
          userGroups.computeIfAbsent(row.getObject("conversation_id", UUID.class), id -> new LinkedHashSet<>())
              .add(new UserGroupId(row.getObject("user_group_id", UUID.class)));
        });
    final Map<UUID, Conversation> byId = new HashMap<>();
    _jdbcTemplate.query("SELECT * FROM conversation WHERE id IN (:ids)", parameters, row -> {
      final UUID id = row.getObject("id", UUID.class);
      final Timestamp lastMessage = row.getTimestamp("last_message_date");
      // Missing participant or group entries become empty sets; the date is the last message's,
      // else the creation date, as in the listing order.
      byId.put(id, new Conversation(new ConversationId(id), ConversationType.valueOf(row.getString("type")),
          new TenantId(row.getObject("tenant_id", UUID.class)), row.getString("title"),
          participants.getOrDefault(id, Set.of()), deletedParticipants.getOrDefault(id, Set.of()),
          userGroups.getOrDefault(id, Set.of()),
          dateTime(lastMessage != null ? lastMessage : row.getTimestamp("create_date"))));
    });
    // Follows the order of the given ids and skips those without a row.
    ids.stream().filter(byId::containsKey).forEach(id -> result.put(new ConversationId(id), byId.get(id)));
    return result;
  }

  @Nonnull
  private List<ChatMessage> messages(final String query, final MapSqlParameterSource parameters) {
    return _jdbcTemplate.query(query, parameters, (RowMapper<ChatMessage>) (row, i) -> message(row));
  }

  @Nonnull
  private ChatMessage message(final ResultSet row) throws SQLException {
    final ChatMessageId id = new ChatMessageId(row.getObject("id", UUID.class));
    final ChatMessageType type = ChatMessageType.valueOf(row.getString("message_type"));
    final ConversationId conversationId = new ConversationId(row.getObject("conversation_id", UUID.class));
    final PersonId author = new PersonId(row.getLong("from_person_id"));
    final DateTime created = dateTime(row.getTimestamp("create_date"));
    final DateTime modified = dateTime(row.getTimestamp("modify_date"));
    // The message column holds user text for chat messages and a JSON payload for system messages.
    final String text = row.getString("message");
    switch (type) {
      case CHAT_MESSAGE:
        // A text message without text gets an empty string.
        return new TextChatMessage(id, conversationId, author, created, modified, text == null ? "" : text);
      case ATTACHMENT_CHAT_MESSAGE:
        // getInt gives 0 for a null file_size; the image sizes are read as objects so a null stays
        // null.
        final int size = row.getInt("file_size");
        return new AttachmentChatMessage(id, conversationId, author, created, modified, new ChatAttachment(
            row.getString("document_id"), row.getString("document_version_id"), row.getString("filename"), size,
            row.getString("content_type"), (Integer) row.getObject("image_width"),
            (Integer) row.getObject("image_height")));
      case ADDED_TO_CONVERSATION:
      case REMOVED_FROM_CONVERSATION:
        // The keys match those written in updateConversationParticipants; a missing key gives a
        // missing node and so an empty set.
        final JsonNode affected = payload(text);
        return new AffectedParticipantsChatMessage(id, type, conversationId, author, created, modified,
            profileIds(affected.path("affected_list")), userGroupIds(affected.path("affected_user_groups")),
            profileIds(affected.path("removed_person_ids_staying_in_user_groups")));
      case LEFT_CONVERSATION:
        // A missing flag reads as false.
        return new SenderLeftChatMessage(id, conversationId, author, created, modified,
            payload(text).path("sender_is_staying_in_user_group").asBoolean(false));
      case CONVERSATION_TITLE_CHANGED:
        final JsonNode titles = payload(text);
        return new ConversationTitleChangedChatMessage(id, conversationId, author, created, modified,
            titles.path("old_title").asText(""), titles.path("new_title").asText(""));
      case CONVERSATION_CREATED:
        final JsonNode title = payload(text).path("title");
        // A null title stored through the HashMap comes back as a JSON null, which is not textual,
        // so the message gets null.
        return new ConversationCreatedChatMessage(id, conversationId, author, created, modified,
            title.isTextual() ? title.asText() : null);
      default:
        // Every other type is built without a payload.
        return new ChatMessage(id, type, conversationId, author, created, modified);
    }
  }

  /**
   * Reads the conversation_settings columns, both from whole settings rows and from joined rows
   * where a stored row exists.
   */
  @Nonnull
  private static ConversationSettings settings(final ResultSet row) throws SQLException {
    return new ConversationSettings(new ConversationId(row.getObject("conversation_id", UUID.class)),
        new PersonId(row.getLong("participant_id")), row.getBoolean("muted"), row.getBoolean("hidden"),
        dateTime(row.getTimestamp("modify_date")));
  }

  /**
   * With limit 20 and 21 rows, the first 20 return with the flag true; 20 or fewer rows return
   * unchanged with false.
   */
  @Nonnull
  private static <T> HasMoreList<T> hasMore(final List<T> items, final int limit) {
    return new HasMoreList<>(items.size() > limit ? new ArrayList<>(items.subList(0, limit)) : items,
        items.size() > limit);
  }

  private boolean exists(final String query, final MapSqlParameterSource parameters) {
    // A null result counts as false.
    return Boolean.TRUE.equals(_jdbcTemplate.queryForObject(query, parameters, Boolean.class));
  }

  @Nonnull
  private String json(final Map<String, ?> payload) {
    try {
      return _objectMapper.writeValueAsString(payload);
    } catch (JsonProcessingException e) {
      // Wrapped unchecked, so callers need no checked exception.
      throw new IllegalStateException(e);
    }
  }

  @Nonnull
  private JsonNode payload(@Nullable final String text) {
    try {
      // A null message gives an empty object, so every path lookup falls back to its default.
      return text == null ? _objectMapper.createObjectNode() : _objectMapper.readTree(text);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Malformed system message: " + text, e);
    }
  }

  @Nonnull
  private static List<Map<String, Long>> profiles(final Set<Long> personIds) {
    // Sorted so the payload lists ids ascending; each id becomes an object with key id, as
    // profileIds reads it back.
    return personIds.stream().sorted().map(id -> Map.of("id", id)).collect(Collectors.toList());
  }

  @Nonnull
  private static List<String> groupIds(final Set<UserGroupId> groupIds) {
    // Sorted by string form for a stable payload; userGroupIds parses these strings back.
    return groupIds.stream().map(UserGroupId::toString).sorted().collect(Collectors.toList());
  }

  @Nonnull
  private static Set<ProfileId> profileIds(final JsonNode profiles) {
    final Set<ProfileId> ids = new LinkedHashSet<>();
    // Iterating a missing node yields nothing, so an absent key gives an empty set.
    profiles.forEach(profile -> ids.add(new ProfileId(profile.path("id").asLong())));
    return ids;
  }

  @Nonnull
  private static Set<UserGroupId> userGroupIds(final JsonNode groups) {
    final Set<UserGroupId> ids = new LinkedHashSet<>();
    groups.forEach(group -> ids.add(UserGroupId.parseOrThrow(group.asText())));
    return ids;
  }

  @Nonnull
  private static Set<Long> ids(final Set<PersonId> personIds) {
    return personIds.stream().map(PersonId::getId).collect(Collectors.toSet());
  }

  @Nonnull
  private static Set<UUID> uuids(final Set<ConversationId> conversationIds) {
    return conversationIds.stream().map(ConversationId::getId).collect(Collectors.toSet());
  }

  /** An IN list needs an element: none stands for no chat. */
  @Nonnull
  private static Set<UUID> uuidsOrNone(final Set<ConversationId> conversationIds) {
    return conversationIds.isEmpty() ? Set.of(new UUID(0, 0)) : uuids(conversationIds);
  }

  @Nonnull
  private static MapSqlParameterSource person(final AuthorizationContext authCtx) {
    // Binds the caller's id as :person, the name the membership condition uses; callers add
    // further parameters to it.
    return new MapSqlParameterSource("person", authCtx.getUserId().getId());
  }

  @Nonnull
  private static UUID tenant(final AuthorizationContext authCtx) {
    // A context without tenant is rejected before any query, since chats and the one-on-one lookup
    // are per tenant.
    if (authCtx.getTenantId() == null) {
      throw new PermissionDeniedException("not signed in");
    }
    return authCtx.getTenantId().getId();
  }

  @CheckForNull
  private static Timestamp timestamp(@Nullable final DateTime dateTime) {
    // Joda and SQL times convert through epoch milliseconds; null stays null in both directions.
    return dateTime == null ? null : new Timestamp(dateTime.getMillis());
  }

  @Nullable
  private static DateTime dateTime(@Nullable final Timestamp timestamp) {
    return timestamp == null ? null : new DateTime(timestamp.getTime());
  }
}
