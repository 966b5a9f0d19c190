package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatReadDate
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

/**
 * Read dates per chat and profile. A message counts as unread for a profile when it is a user
 * message of another author created after the profile's read date of its chat, or when the
 * profile has no read date for the chat at all.
 */
@Repository
interface ChatReadDateRepository : JpaRepository<DbChatReadDate, DbChatProfileId> {

    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdAndChatIds(profileId, chatIds)"))
    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Iterable<UUID>): List<DbChatReadDate>

    /**
     * The profile's read dates keyed by chat, 1000 chat ids per query; chats never read get no key.
     */
    fun findByProfileIdAndChatIds(profileId: String, chatIds: Iterable<UUID>): Map<UUID, DbChatReadDate> =
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByProfileIdAndChatIdIn(profileId, it) }.associateBy { it.chatId }

    /**
     * A read date equal to createdAt counts as read, because the check is >=. Chats without unread
     * messages form no group, so they return no row.
     */
    @Query(
        """
        SELECT m.chatId AS chatId, COUNT(m) AS unreadCount
        FROM DbChatMessage m
        WHERE m.chatId IN :chatIds
        AND m.messageType = de.braretix.chat.persistence.model.DbChatMessage.Companion.ChatMessageType.USER_MESSAGE
        AND m.author <> :profileId
        AND NOT EXISTS (
            SELECT 1
            FROM DbChatReadDate r
            WHERE r.chatId = m.chatId
            AND r.profileId = :profileId
            AND r.readDate >= m.createdAt
        )
        GROUP BY m.chatId
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("countUnreadMessagesByChatIds(profileId, chatIds)"))
    fun countUnreadMessagesByChatIdIn(profileId: String, chatIds: Iterable<UUID>): List<UnreadCountProjection>

    /**
     * Number of unread messages of the profile per chat, 1000 chat ids per query; chats without
     * unread messages get no key.
     */
    fun countUnreadMessagesByChatIds(profileId: String, chatIds: Iterable<UUID>): Map<UUID, Long> =
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { countUnreadMessagesByChatIdIn(profileId, it) }
            .associate { it.chatId to it.unreadCount }

    /**
     * DISTINCT returns a chat once even when it has several unread mentions. Unlike the unread
     * count, the message author is not checked here.
     */
    @Query(
        """
        SELECT DISTINCT m.chatId
        FROM DbPersonMention pm
        JOIN pm.chatMessage m
        WHERE pm.id.profileId = :profileId
        AND m.chatId IN :chatIds
        AND m.messageType = de.braretix.chat.persistence.model.DbChatMessage.Companion.ChatMessageType.USER_MESSAGE
        AND NOT EXISTS (
            SELECT 1
            FROM DbChatReadDate r
            WHERE r.chatId = m.chatId
            AND r.profileId = :profileId
            AND r.readDate >= m.createdAt
        )
        """
    )
    /**
     * The wrapper collects into a LinkedHashSet, so a chat id repeated in the input appears only
     * once.
     */
    @Deprecated("Use chunked version.", ReplaceWith("findChatIdsWithUnreadMentionOf(profileId, chatIds)"))
    fun findChatIdsWithUnreadMentionsIn(profileId: String, chatIds: Iterable<UUID>): List<UUID>

    /**
     * Chats in which the profile is mentioned in an unread message; 1000 chat ids per query.
     */
    fun findChatIdsWithUnreadMentionOf(profileId: String, chatIds: Iterable<UUID>): Set<UUID> =
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMapTo(LinkedHashSet()) { findChatIdsWithUnreadMentionsIn(profileId, it) }

    /**
     * Chats whose read date of the profile changed strictly after the given instant, among the
     * chats in which any of the participants takes part.
     */
    @Query(
        """
        SELECT r.chatId
        FROM DbChatReadDate r
        WHERE r.profileId = :profileId
        AND r.updatedAt > :updatedAt
        AND r.chatId IN (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.participantId IN :participantIds
        )
        """
    )
    /**
     * Only the profile's own read dates are returned. participantIds only limits which chats
     * count. The IN subquery returns each read date at most once.
     */
    fun findChatIdsWithReadDateUpdatedSince(
        profileId: String,
        participantIds: Collection<String>,
        updatedAt: Instant,
    ): List<UUID>

    @Modifying
    @Query("DELETE FROM DbChatReadDate r WHERE r.chatId IN :chatIds")
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Bulk delete in batches of 1000 chat ids.
     */
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        // An empty input runs no statement.
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }

    /**
     * The names must match the aliases in countUnreadMessagesByChatIdIn; COUNT yields a Long.
     */
    interface UnreadCountProjection {
        val chatId: UUID
        val unreadCount: Long
    }
}
