/*
 * Spring Data JPA repository for chat messages. It answers which profiles changed since an instant
 * and wrote or reacted in a chat shared with given participants, deletes a chat's messages, bumps
 * a message's update time, and streams user message ids. Each chunked default method splits its
 * ids into MAX_IN_CLAUSE_PARAMS pieces and concatenates the results of the deprecated single-query
 * variant. JpaSpecificationExecutor lets callers filter with predicates built in
 * ChatMessageSpecifications.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.util.MAX_FETCH_SIZE
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import jakarta.persistence.QueryHint
import java.sql.Timestamp
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream
import kotlin.Pair
import kotlin.ReplaceWith
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface ChatMessageRepository: JpaRepository<DbChatMessage, UUID>, JpaSpecificationExecutor<DbChatMessage> {

    /**
     * Selects profile ids updated after since whose owner wrote at least one message in a chat
     * where any listed participant takes part; EXISTS keeps each profile to one row per call.
     */
    @Query(
            """
        SELECT p.id
        FROM DbProfile p
        WHERE p.updatedAt > :since
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON m.chatId = cp.chatId
            WHERE m.author = p.id
            AND cp.participantId IN :participantIds
        )
        """
    )
    @Deprecated(message = "Use chunked version.", ReplaceWith("findUpdatedAuthorsByParticipantIds(participantIds, since)"))
    fun findUpdatedAuthorsByParticipantIdsIn(participantIds: Iterable<String>, since: Instant): List<String>

    /**
     * Example: with 2n+1 ids and chunk size n, three queries run and their lists are joined by
     * flatMap, so a profile matching in two chunks appears twice; empty input runs no query and
     * returns an empty list.
     */
    fun findUpdatedAuthorsByParticipantIds(participantIds: Iterable<String>, since: Instant): List<String> =
            participantIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findUpdatedAuthorsByParticipantIdsIn(it, since) }

    /**
     * Same shape as the author query, but matches profiles that reacted to a message in such a
     * chat, reaching the chat through the reaction's message.
     */
    @Query(
            """
        SELECT p.id
        FROM DbProfile p
        WHERE p.updatedAt > :since
        AND EXISTS (
            SELECT 1
            FROM DbChatMessageReaction r
            JOIN DbChatMessage m ON r.messageId = m.id
            JOIN DbChatParticipant cp ON m.chatId = cp.chatId
            WHERE r.profileId = p.id
            AND cp.participantId IN :participantIds
        )
        """
    )
    @Deprecated(message = "Use chunked version.", ReplaceWith("findUpdatedReactorsByParticipantIds(participantIds, since)"))
    fun findUpdatedReactorsByParticipantIdsIn(participantIds: Iterable<String>, since: Instant): List<String>

    fun findUpdatedReactorsByParticipantIds(participantIds: Iterable<String>, since: Instant): List<String> =
            participantIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findUpdatedReactorsByParticipantIdsIn(it, since) }

    @Query(
            """
            DELETE
            FROM DbChatMessage m
            WHERE m.chatId IN :chatIds
        """
    )
    @Modifying
    @Deprecated(message = "Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Native SQL, so table and column names are used here rather than entity properties; it clears
     * the citation field on every message of the given chats.
     */
    @Modifying
    @Query(
            "UPDATE chat_message SET cited_message_id = null WHERE chat_id IN :chatIds",
            nativeQuery = true
    )
    fun removeCitationFromMessagesIn(chatIds: Iterable<UUID>)

    /**
     * Delete chat messages by chat ids.
     * This removes the citations of those messages upfront before deleting them.
     */
    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        // split into chunks to avoid too large in clauses on the query
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach {
            // Citations are cleared before the delete of the same chunk, and this order repeats
            // for each chunk in turn.
            removeCitationFromMessagesIn(it)
            deleteByChatIdIn(it)
        }
    }

    @Transactional
    @Modifying
    @Query(
            "UPDATE chat_message SET updated_at = :updatedAt WHERE id = :id",
            nativeQuery = true
    )
    /**
     * Returns the number of updated rows, 0 when no message has this id.
     */
    fun updateUpdatedAt(id: UUID, updatedAt: java.sql.Timestamp): Int

    /**
     * A JPQL constructor expression builds one (chatId, messageId) Pair per user message; ordering
     * by chat, then creation time, then id keeps each chat's messages together and in a fixed
     * order even when times tie.
     */
    @Query("""
        SELECT new kotlin.Pair(m.chatId, m.id) FROM DbChatMessage m
        WHERE m.messageType = 'USER_MESSAGE'
        ORDER BY m.chatId, m.createdAt, m.id
    """)
    /**
     * Hints fetch rows in batches of MAX_FETCH_SIZE, skip the query cache and load read-only; as
     * with any Spring Data Stream result, the caller must consume it inside a transaction and
     * close it.
     */
    @QueryHints(
            QueryHint(name = org.hibernate.jpa.HibernateHints.HINT_FETCH_SIZE, value = "$MAX_FETCH_SIZE"),
            QueryHint(name = org.hibernate.jpa.HibernateHints.HINT_CACHEABLE, value = "false"),
            QueryHint(name = org.hibernate.jpa.HibernateHints.HINT_READ_ONLY, value = "true"),
    )
    fun streamAllUserMessageIds(): Stream<Pair<UUID, UUID>>
}
