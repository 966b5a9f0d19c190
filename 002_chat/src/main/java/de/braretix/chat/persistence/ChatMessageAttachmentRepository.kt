/*
 * Stores chat message attachments and also accepts JPA specifications for filtered lookups.
 * Deleting by chat id splits the ids into chunks of at most MAX_IN_CLAUSE_PARAMS and runs one bulk
 * delete per chunk.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Repository
interface ChatMessageAttachmentRepository :
    JpaRepository<DbChatMessageAttachment, UUID>,
    JpaSpecificationExecutor<DbChatMessageAttachment> {

    /**
     * Bulk JPQL delete that matches attachments through their message's chatId; rows are removed
     * in the database without loading entities, so attachments already in the persistence context
     * are not updated.
     */
    @Modifying
    @Query(
        """
            DELETE
            FROM DbChatMessageAttachment a
            WHERE a.chatMessage.chatId IN :chatIds
        """,
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }
}
