/*
 * Reads and deletes pinned chat messages, which are soft-deleted through deletedAt and purged
 * later. Per-chat reads return only active pins in creation order. Multi-chat reads and deletes
 * split chat ids into batches of MAX_IN_CLAUSE_PARAMS. The sync query picks pins changed after a
 * timestamp in chats of the given participants.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbPinnedChatMessage
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface PinnedChatMessageRepository : JpaRepository<DbPinnedChatMessage, UUID> {
    fun findAllByDeletedAtIsNullAndChatIdOrderByCreatedAtAsc(chatId: UUID): List<DbPinnedChatMessage>

    @Deprecated("Use findByChatIds.", replaceWith = ReplaceWith("findByChatIds(chatIds)"))
    fun findAllByDeletedAtIsNullAndChatIdInOrderByCreatedAtAsc(chatIds: Iterable<UUID>): List<DbPinnedChatMessage>

    /**
     * Each batch is sorted by createdAt, but batches are concatenated, so the order holds only
     * within a batch.
     */
    fun findByChatIds(chatIds: Iterable<UUID>) =
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findAllByDeletedAtIsNullAndChatIdInOrderByCreatedAtAsc(it) }

    @Query(
        """
        SELECT pm
        FROM DbPinnedChatMessage pm
        WHERE pm.updatedAt > :updatedAt
        AND pm.chatId IN (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.participantId IN :participantIds
        )
        """
    )
    /**
     * The comparison is strict, so a pin updated exactly at updatedAt is not returned.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIdsIn(
        updatedAt: Instant,
        participantIds: Iterable<String>
    ): List<DbPinnedChatMessage>

    @Modifying
    @Query("DELETE FROM DbPinnedChatMessage p WHERE p.chatId IN :chatIds")
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }

    /**
     * Returns how many soft-deleted rows older than since were removed; active pins have a null
     * deletedAt and never match.
     */
    @Modifying
    @Query("DELETE FROM DbPinnedChatMessage p WHERE p.deletedAt < :since")
    fun deleteByDeletedAtLessThan(since: Instant): Int

    /**
     * Pins without expiresAt never match, because a comparison with null is not true in SQL.
     */
    fun findAllByDeletedAtIsNullAndExpiresAtLessThanEqual(expiryTime: Instant): List<DbPinnedChatMessage>
}
