/*
 * Records profiles removed from chats for sync, purges them by creation time and deletes them per
 * chat. The by-profile read returns only chat id projections created after an instant, and the
 * multi-chat delete runs one statement per batch of MAX_IN_CLAUSE_PARAMS chat ids.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import java.time.Instant
import java.util.UUID

interface RemovedParticipantProfileForSyncRepository : JpaRepository<DbRemovedParticipantProfileForSync, UUID> {
    /**
     * The Distinct keyword asks for duplicate rows to be dropped, so repeated removals from one
     * chat need not repeat in the result.
     */
    fun findDistinctByProfileIdAndCreatedAtGreaterThan(
        profileId: String,
        createdAt: Instant
    ): List<DbRemovedParticipantProfileForSync.ChatIdProjection>

    @Modifying
    @Query(
        """
            DELETE
            FROM DbRemovedParticipantProfileForSync p
            WHERE p.createdAt < :since
        """
    )
    fun deleteByCreatedAtLessThan(since: Instant): Int

    fun findByChatIdAndProfileId(chatId: UUID, profileId: String): List<DbRemovedParticipantProfileForSync>

    @Query(
        """
            DELETE
            FROM DbRemovedParticipantProfileForSync p
            WHERE p.chatId IN :chatIds
        """
    )
    @Modifying
    @Deprecated("Use chunked version.", replaceWith = ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * An empty collection runs no delete; otherwise one delete statement runs per batch.
     */
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }
}
