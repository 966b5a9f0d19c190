package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipantId
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID

/**
 * Participants of chats. Participants of chats marked for deletion live in the unmapped table
 * deleted_chat_participant (same columns as chat_participant) until the chat is restored or
 * cleaned up, so none of the queries on DbChatParticipant sees them.
 */
@Repository
interface ChatParticipantRepository : JpaRepository<DbChatParticipant, DbChatParticipantId> {

    /**
     * Only finds participants of chats that are not marked for deletion (see the class comment).
     */
    fun findByChatId(chatId: UUID): List<DbChatParticipant>

    /**
     * Sends one IN list of any length; findByChatIds calls it once per batch.
     */
    @Deprecated("Use chunked version.", ReplaceWith("findByChatIds(chatIds)"))
    fun findByChatIdIn(chatIds: Iterable<UUID>): List<DbChatParticipant>

    /**
     * Fetches in batches of 1000 chat ids and groups by chat; chats without participants get no
     * key.
     */
    fun findByChatIds(chatIds: Iterable<UUID>): Map<UUID, List<DbChatParticipant>> =
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByChatIdIn(it) }.groupBy { it.chatId }

    fun findByParticipantIdIn(participantIds: Collection<String>): List<DbChatParticipant>

    /**
     * Strictly after createdAt, so a row created at exactly that instant is not returned.
     */
    fun findByParticipantIdInAndCreatedAtGreaterThan(participantIds: Collection<String>, createdAt: Instant): List<DbChatParticipant>

    /**
     * Chat ids of the profile's one-on-one chats.
     */
    @Query(
        """
        SELECT p.chatId
        FROM DbChatParticipant p
        JOIN DbChat c ON c.id = p.chatId
        WHERE c.type = de.braretix.chat.model.ChatType.ONE_ON_ONE
        AND p.participantId = :profileId
        """
    )
    /**
     * Chats marked for deletion have no participant rows here, so they are not returned.
     */
    fun findOneOnOneChatIdsByParticipantId(profileId: String): List<UUID>

    /**
     * The profile's one-on-one chats with any of the given chat partners, as pairs of chat id and
     * partner id.
     */
    @Query(
        """
        SELECT partner.chatId AS chatId, partner.participantId AS participantId
        FROM DbChatParticipant me
        JOIN DbChatParticipant partner ON partner.chatId = me.chatId
        JOIN DbChat c ON c.id = me.chatId
        WHERE c.type = de.braretix.chat.model.ChatType.ONE_ON_ONE
        AND me.participantId = :profileId
        AND partner.participantId IN :chatPartnerIds
        AND partner.participantId <> :profileId
        """
    )
    /**
     * The <> condition leaves out the profile itself, even when its id is among chatPartnerIds. A
     * partner who shares several one-on-one chats with the profile gives one pair per chat.
     */
    fun findOneOnOneChatPartners(profileId: String, chatPartnerIds: Collection<String>): List<ChatParticipantProjection>

    /**
     * Canonical ids of profiles updated strictly after the given instant that take part directly in
     * a chat in which any of the given participants takes part.
     */
    @Query(
        """
        SELECT pr.id
        FROM DbProfile pr
        WHERE pr.updatedAt > :since
        AND EXISTS (
            SELECT 1
            FROM DbChatParticipant other
            JOIN DbChatParticipant mine ON mine.chatId = other.chatId
            WHERE other.participantId = pr.id
            AND mine.participantId IN :participantIds
        )
        """
    )
    /**
     * mine and other may be the same row, so the given participants' own profiles are returned too
     * when they were updated. Membership through a group participant is not followed.
     */
    fun findUpdatedProfileParticipantIds(participantIds: Collection<String>, since: Instant): List<String>

    /**
     * Canonical ids of user groups updated strictly after the given instant that take part in a
     * chat in which any of the given participants takes part.
     */
    @Query(
        """
        SELECT g.id
        FROM DbUserGroup g
        WHERE g.updatedAt > :since
        AND EXISTS (
            SELECT 1
            FROM DbChatParticipant other
            JOIN DbChatParticipant mine ON mine.chatId = other.chatId
            WHERE other.participantId = g.id
            AND mine.participantId IN :participantIds
        )
        """
    )
    /**
     * mine and other may be the same row, so a given participant that is itself a user group is
     * returned too when it was updated.
     */
    fun findUpdatedUserGroupParticipantIds(participantIds: Collection<String>, since: Instant): List<String>

    /**
     * Chats without any participant whose sync date lies before the cutoff. Chats marked for
     * deletion have no participants either; the caller separates them.
     */
    @Query(
        """
        SELECT c.id
        FROM DbChat c
        WHERE c.syncDate < :syncDate
        AND NOT EXISTS (
            SELECT 1
            FROM DbChatParticipant p
            WHERE p.chatId = c.id
        )
        """
    )
    fun findOrphanedChatsWithSyncDateBefore(syncDate: Instant): List<UUID>

    /**
     * Copies all participants of the chat into deleted_chat_participant, keeping permission and
     * audit times; the caller deletes the originals. A participant already copied keeps its row.
     */
    @Modifying(flushAutomatically = true)
    @Query(
        value = """
        INSERT INTO deleted_chat_participant (chat_id, participant_id, permission_type, created_at, updated_at)
        SELECT chat_id, participant_id, permission_type, created_at, updated_at
        FROM chat_participant
        WHERE chat_id = :chatId
        ON CONFLICT (chat_id, participant_id) DO NOTHING
        """,
        nativeQuery = true,
    )
    /**
     * flushAutomatically writes pending entity changes first, so the native statement copies the
     * current rows. The returned count leaves out rows skipped by ON CONFLICT.
     */
    fun copyParticipantsToDeleted(chatId: UUID): Int

    /**
     * Copies the participants of a restored chat back; the caller deletes the copies in
     * deleted_chat_participant. createdAt and updatedAt become the current time (in milliseconds,
     * like the application clock), so the participants count as added for syncing clients. A
     * participant that is present again keeps its current row.
     */
    @Modifying(flushAutomatically = true)
    @Query(
        value = """
        INSERT INTO chat_participant (chat_id, participant_id, permission_type, created_at, updated_at)
        SELECT chat_id, participant_id, permission_type,
            DATE_TRUNC('milliseconds', CURRENT_TIMESTAMP), DATE_TRUNC('milliseconds', CURRENT_TIMESTAMP)
        FROM deleted_chat_participant
        WHERE chat_id = :chatId
        ON CONFLICT (chat_id, participant_id) DO NOTHING
        """,
        nativeQuery = true,
    )
    /**
     * As with the copy out, pending changes are flushed first. The count covers only the rows
     * actually inserted; participants that are present again are not counted.
     */
    fun copyParticipantsFromDeleted(chatId: UUID): Int

    /**
     * Native SQL on the unmapped table, so no loaded entity is touched. Calls through the wrapper
     * keep each list to 1000 ids.
     */
    @Modifying
    @Query(value = "DELETE FROM deleted_chat_participant WHERE chat_id IN (:chatIds)", nativeQuery = true)
    @Deprecated("Use chunked version.", ReplaceWith("deleteParticipantFromDeletedChatIds(chatIds)"))
    fun deleteParticipantFromDeletedChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Removes the moved-away participants of the given chats; 1000 chat ids per statement.
     */
    fun deleteParticipantFromDeletedChatIds(chatIds: Iterable<UUID>) {
        // An empty chat id list runs no statement at all, so no empty IN list reaches the
        // database.
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteParticipantFromDeletedChatIdIn(it) }
    }

    /**
     * A JPQL bulk delete skips the persistence context. DbChatParticipant entities that are
     * already loaded stay in memory.
     */
    @Modifying
    @Query("DELETE FROM DbChatParticipant p WHERE p.chatId IN :chatIds")
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Bulk delete in batches of 1000 chat ids, all inside one transaction.
     */
    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        // An empty input runs no statement.
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }

    /**
     * Chat id and canonical participant id of one participant row.
     */
    interface ChatParticipantProjection {
        /**
         * The property names must match the AS aliases in findOneOnOneChatPartners.
         */
        val chatId: UUID
        val participantId: String
    }
}
