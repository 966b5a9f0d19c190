/*
 * Records of removed message reactions are purged by age and read for sync. The sync read returns
 * only message and profile ids of removals after a timestamp on messages in chats of the given
 * participants, querying participant ids in batches of MAX_IN_CLAUSE_PARAMS.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import java.time.Instant

interface RemovedMessageReactionForSyncRepository : JpaRepository<DbRemovedMessageReactionForSync, DbReactionId> {
    @Modifying
    @Query(
        """
            DELETE
            FROM DbRemovedMessageReactionForSync r
            WHERE r.updatedAt < :since
        """
    )
    /**
     * Returns the number of deleted records; a record updated exactly at since is kept.
     */
    fun deleteByUpdatedAtLessThan(since: Instant): Int

    @Deprecated(
        "Use chunked version.",
        replaceWith = ReplaceWith("findByUpdatedAtGreaterThanAndParticipantIds(participantIds, updatedAt)")
    )
    /**
     * EXISTS returns each removal at most once per call, even when several given participants
     * share its chat.
     */
    @Query(
        """
        SELECT new de.braretix.chat.persistence.model.DbReactionId(r.messageId, r.profileId)
        FROM DbRemovedMessageReactionForSync r
        WHERE r.updatedAt > :updatedAt
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON cp.chatId = m.chatId
            WHERE m.id = r.messageId
            AND cp.participantId IN :participantIds
        )
        """
    )
    fun findByUpdatedAtGreaterThanAndParticipantIdsIn(
        participantIds: Iterable<String>,
        updatedAt: Instant
    ): List<DbReactionId>

    /**
     * Batches are queried separately, so a removal whose chat has given participants in two
     * batches appears once per batch.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIds(
        participantIds: Iterable<String>,
        updatedAt: Instant
    ): List<DbReactionId> = participantIds.chunked(MAX_IN_CLAUSE_PARAMS)
        .flatMap { findByUpdatedAtGreaterThanAndParticipantIdsIn(it, updatedAt) }
}
