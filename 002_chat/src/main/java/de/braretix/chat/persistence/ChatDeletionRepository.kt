/*
 * Stores chat deletion records keyed by UUID and finds them by creation time or by chat id. The
 * chat-id lookup and delete split the ids into chunks of at most MAX_IN_CLAUSE_PARAMS and run one
 * IN query per chunk.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatDeletion
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatDeletionRepository : JpaRepository<DbChatDeletion, UUID> {

    /**
     * Derived query returning every record whose createdAt lies strictly before the given instant.
     */
    fun findByCreatedAtBefore(before: Instant): List<DbChatDeletion>

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIds(ids)"))
    fun findByChatIdIn(ids: Iterable<UUID>): List<DbChatDeletion>

    /**
     * An empty id list runs no query and returns an empty list; the chunk results are concatenated
     * in order.
     */
    fun findByChatIds(chatIds: Iterable<UUID>): List<DbChatDeletion> {
        return chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByChatIdIn(it) }
    }

    @Modifying
    @Query(
        """
            DELETE
            FROM DbChatDeletion r
            WHERE r.chatId IN :ids
        """,
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(ids)"))
    fun deleteByChatIdIn(ids: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }
}
