package de.braretix.chat.persistence

import de.braretix.chat.model.ChatType
import de.braretix.chat.persistence.model.DbChat
import de.braretix.chat.util.MAX_FETCH_SIZE
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import jakarta.persistence.LockModeType
import jakarta.persistence.QueryHint
import org.hibernate.jpa.HibernateHints
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Lock
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.Optional
import java.util.UUID
import java.util.stream.Stream

/**
 * Chats marked for deletion keep their row here. Only their participants move to
 * deleted_chat_participant.
 */
@Repository
interface ChatRepository : JpaRepository<DbChat, UUID> {

    /**
     * Loads the chat with a pessimistic write lock, so concurrent updates of the same chat wait
     * for the surrounding transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT c FROM DbChat c WHERE c.id = :id")
    fun findByIdForUpdate(id: UUID): Optional<DbChat>

    /**
     * The stream reads lazily, so it must be consumed and closed inside a transaction.
     */
    @Query("SELECT c.id FROM DbChat c ORDER BY c.id")
    @QueryHints(QueryHint(name = HibernateHints.HINT_FETCH_SIZE, value = "$MAX_FETCH_SIZE"))
    fun streamAllIds(): Stream<UUID>

    /**
     * The read-only hint gives the loaded entities no dirty-checking snapshot, so changes to them
     * are never flushed. Like streamAllIds, consume and close this stream inside a transaction.
     */
    @Query("SELECT c FROM DbChat c ORDER BY c.id")
    @QueryHints(
        QueryHint(name = HibernateHints.HINT_FETCH_SIZE, value = "$MAX_FETCH_SIZE"),
        QueryHint(name = HibernateHints.HINT_READ_ONLY, value = "true"),
    )
    fun streamAll(): Stream<DbChat>

    /**
     * Ordering by id keeps the iteration order stable. As with the other streams, close it inside
     * a transaction.
     */
    @Query("SELECT c.id FROM DbChat c WHERE c.type = :type ORDER BY c.id")
    @QueryHints(QueryHint(name = HibernateHints.HINT_FETCH_SIZE, value = "$MAX_FETCH_SIZE"))
    fun findAllChatIdsByType(type: ChatType): Stream<UUID>

    /**
     * Chats of the tenant with at least one message in which any of the given participants takes
     * part; the chat list. Sorting comes from the pageable.
     */
    @Query(
        value = """
        SELECT c
        FROM DbChat c
        WHERE c.tenantId = :tenantId
        AND c.id IN (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.participantId IN :participantIds
        )
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            WHERE m.chatId = c.id
        )
        """,
    )
    /**
     * participantIds go into a single IN list without batching. Without a sort in the pageable,
     * the order is unspecified.
     */
    fun findChatHavingMessagesByTenantIdAndParticipantIdIn(
        tenantId: UUID,
        participantIds: Collection<String>,
        pageable: Pageable,
    ): Page<DbChat>

    /**
     * The IN subquery returns each chat at most once per query. The wrapper removes only the
     * duplicates that come from different participant batches.
     */
    @Query(
        """
        SELECT c.id
        FROM DbChat c
        WHERE c.syncDate > :syncDate
        AND c.id IN (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.participantId IN :participantIds
        )
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("findChatsBySyncDateGreaterThanAndParticipantIds(participantIds, syncDate)"))
    fun findChatsBySyncDateGreaterThanAndParticipantIdsIn(participantIds: Iterable<String>, syncDate: Instant): List<UUID>

    /**
     * Ids of chats synced strictly after the given instant in which any of the participants takes
     * part; one query per 1000 participant ids, duplicates removed.
     */
    fun findChatsBySyncDateGreaterThanAndParticipantIds(participantIds: Iterable<String>, syncDate: Instant): List<UUID> =
        participantIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findChatsBySyncDateGreaterThanAndParticipantIdsIn(it, syncDate) }.distinct()

    /**
     * Ids of the tenant's chats with at least one message in which the profile takes part, directly
     * or through one of its user groups (the same chats as the chat list).
     */
    @Query(
        """
        SELECT c.id
        FROM DbChat c
        WHERE c.tenantId = :tenantId
        AND c.id IN (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.participantId = :profileId
            OR p.participantId IN (
                SELECT g.groupId
                FROM DbUserGroupMember g
                WHERE g.profileId = :profileId
            )
        )
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            WHERE m.chatId = c.id
        )
        """
    )
    /**
     * Chats marked for deletion have no participant rows, so they are left out.
     */
    fun findChatIdsOfProfile(profileId: String, tenantId: UUID): List<UUID>

    /**
     * Ids of the profile's one-on-one chats whose other participant's profile was updated strictly
     * after the given instant.
     */
    @Query(
        """
        SELECT c.id
        FROM DbChat c
        JOIN DbChatParticipant me ON me.chatId = c.id
        JOIN DbChatParticipant other ON other.chatId = c.id
        JOIN DbProfile p ON p.id = other.participantId
        WHERE c.type = de.braretix.chat.model.ChatType.ONE_ON_ONE
        AND me.participantId = :profileId
        AND other.participantId <> :profileId
        AND p.updatedAt > :updatedAt
        """
    )
    /**
     * Returns one row per matching other participant; the result is not deduplicated.
     */
    fun findOneOnOneChatsByOtherUserUpdatedAtGreaterThan(profileId: String, updatedAt: Instant): List<UUID>

    /**
     * Moves the sync date of the multi-user chats in which the profile is a manager or writer, so
     * that syncing clients fetch them again. Returns the number of chats changed.
     */
    @Modifying
    @Query(
        """
        UPDATE DbChat c
        SET c.syncDate = :syncDate
        WHERE c.type = de.braretix.chat.model.ChatType.MULTI_USER_CHAT
        AND c.id IN (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.participantId = :profileId
            AND p.permissionType IN (
                de.braretix.chat.model.PermissionType.MANAGER,
                de.braretix.chat.model.PermissionType.WRITER
            )
        )
        """
    )
    /**
     * Only rows whose participantId equals the profile id count. Taking part through a user group
     * does not move the sync date.
     */
    fun updateSyncDateForMultiUserChatsWithManagerOrWriterParticipant(profileId: String, syncDate: Instant): Int

    /**
     * A JPQL bulk update: DbChat entities that are already loaded keep their old lastMessageId.
     */
    @Modifying
    @Query("UPDATE DbChat c SET c.lastMessageId = null WHERE c.id IN :chatIds")
    @Deprecated("Use chunked version.", ReplaceWith("deleteLastMessageIdForChatIds(chatIds)"))
    fun deleteLastMessageIdForChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Clears the last message reference, so the chats' messages can be deleted; 1000 ids per
     * statement.
     */
    fun deleteLastMessageIdForChatIds(chatIds: Iterable<UUID>) {
        // This must run before the chats' messages are deleted. An empty input runs no statement.
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteLastMessageIdForChatIdIn(it) }
    }

    @Modifying
    @Query("DELETE FROM DbChat c WHERE c.id IN :chatIds")
    @Deprecated("Use chunked version.", ReplaceWith("deleteChatsByIds(chatIds)"))
    fun deleteChatsByIdIn(chatIds: Iterable<UUID>)

    /**
     * Bulk delete of the chat rows in batches of 1000 ids; dependent rows have to be gone first.
     */
    fun deleteChatsByIds(chatIds: Iterable<UUID>) {
        // An empty input runs no statement. A failing batch leaves the earlier batches already
        // executed within the caller's transaction.
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteChatsByIdIn(it) }
    }
}
