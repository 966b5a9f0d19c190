/*
 * Removes person mentions either for one chat message or for all messages of a set of chats, the
 * latter split into batches of MAX_IN_CLAUSE_PARAMS chat ids.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbPersonMention
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Repository
interface PersonMentionRepository : JpaRepository<DbPersonMention, UUID> {
    fun deleteByChatMessageId(chatMessageId: UUID)

    @Query(
        """
            DELETE
            FROM DbPersonMention m
            WHERE m.chatMessage.chatId IN :chatIds
        """
    )
    @Modifying
    @Deprecated("Use chunked version.", replaceWith = ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * All batches run in one transaction, so a failing batch rolls back the deletes of earlier
     * batches; an empty collection issues no delete.
     */
    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }
}
