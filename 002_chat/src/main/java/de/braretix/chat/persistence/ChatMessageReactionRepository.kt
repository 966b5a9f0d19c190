/*
 * Stores message reactions under the composite key DbReactionId and finds or deletes them by
 * message, chat or participant. Each IN-based query has a wrapper that splits its ids into groups
 * of at most MAX_IN_CLAUSE_PARAMS and runs one query per group; the single-query versions are
 * deprecated.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbProfileIdProjection
import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatMessageReactionRepository :
    JpaRepository<DbChatMessageReaction, DbReactionId> {

    @Deprecated("Use chunked version.", ReplaceWith("findByMessageIds(messageIds)"))
    fun findAllByMessageIdIn(
        messageIds: Iterable<UUID>,
    ): List<DbChatMessageReaction>

    /**
     * Results from all chunks are grouped by messageId, and message ids without reactions are left
     * out of the map rather than mapped to an empty list. For example, ids A and B, where only A
     * has reactions r1 and r2, give {A=[r1, r2]}.
     */
    fun findByMessageIds(messageIds: Iterable<UUID>): Map<UUID, List<DbChatMessageReaction>> {
        return messageIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap { findAllByMessageIdIn(it) }
            .groupBy { r -> r.messageId }
    }

    @Deprecated("Use chunked version.", ReplaceWith("deleteByMessageIds(messageIds)"))
    fun deleteAllByMessageIdIn(messageIds: Iterable<UUID>)

    fun deleteByMessageIds(messageIds: Iterable<UUID>) {
        messageIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteAllByMessageIdIn(it) }
    }

    /**
     * Deletes reactions whose message belongs to one of the given chats, finding those messages
     * through a subquery on DbChatMessage.
     */
    @Modifying
    @Query(
        """
            DELETE
            FROM DbChatMessageReaction r
            WHERE r.messageId IN (
                SELECT id
                FROM DbChatMessage cm
                WHERE cm.chatId IN :chatIds
            )
        """,
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }

    /**
     * Derived query returning DbProfileIdProjection rows for the reactions on the given message.
     */
    fun findProfileIdsByMessageId(messageId: UUID): List<DbProfileIdProjection>

    /**
     * Returns reactions updated strictly after updatedAt on messages in any chat that includes one
     * of the given participants. EXISTS returns each reaction once per query, even when several
     * participants share that chat.
     */
    @Deprecated("Use chunked version.", ReplaceWith("findByUpdatedAtGreaterThanAndParticipantIds(participantIds, updatedAt)"))
    @Query(
        """
        SELECT r
        FROM DbChatMessageReaction r
        WHERE r.updatedAt > :updatedAt
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON cp.chatId = m.chatId
            WHERE m.id = r.messageId
            AND cp.participantId IN :participantIds
        )
        """,
    )
    fun findByUpdatedAtGreaterThanAndParticipantIdsIn(
        participantIds: Iterable<String>,
        updatedAt: Instant,
    ): List<DbChatMessageReaction>

    fun findByUpdatedAtGreaterThanAndParticipantIds(
        participantIds: Iterable<String>,
        updatedAt: Instant,
    ): List<DbChatMessageReaction>  {
        return participantIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap { findByUpdatedAtGreaterThanAndParticipantIdsIn(it, updatedAt) }
    }
}
