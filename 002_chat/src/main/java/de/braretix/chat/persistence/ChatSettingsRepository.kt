package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatSettings
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatSettingsRepository : JpaRepository<DbChatSettings, DbChatProfileId> {

    /**
     * chatId and profileId form the key, so each chat occurs once per profile and associateBy in
     * the wrapper loses nothing.
     */
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdAndChatIds(profileId, chatIds)"))
    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Iterable<UUID>): List<DbChatSettings>

    /**
     * The profile's settings keyed by chat, 1000 chat ids per query; chats without stored settings
     * get no key.
     */
    fun findByProfileIdAndChatIds(profileId: String, chatIds: Iterable<UUID>): Map<UUID, DbChatSettings> =
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByProfileIdAndChatIdIn(profileId, it) }.associateBy { it.chatId }

    /**
     * The composite key makes each profile id unique within a chat, so the wrapper's map keeps
     * every row.
     */
    @Deprecated("Use chunked version.", ReplaceWith("findByChatIdAndProfileIds(chatId, profileIds)"))
    fun findByChatIdAndProfileIdIn(chatId: UUID, profileIds: Iterable<String>): List<DbChatSettings>

    /**
     * The chat's settings keyed by canonical profile id, 1000 profile ids per query; profiles
     * without stored settings get no key.
     */
    fun findByChatIdAndProfileIds(chatId: UUID, profileIds: Iterable<String>): Map<String, DbChatSettings> =
        profileIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByChatIdAndProfileIdIn(chatId, it) }.associateBy { it.profileId }

    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdsAndChatIds(profileIds, chatIds)"))
    fun findByProfileIdInAndChatIdIn(profileIds: Iterable<String>, chatIds: Iterable<UUID>): List<DbChatSettings>

    /**
     * Settings of every given profile in every given chat; both lists are split into batches of
     * 1000, one query per pair of batches.
     */
    fun findByProfileIdsAndChatIds(profileIds: Iterable<String>, chatIds: Iterable<UUID>): List<DbChatSettings> {
        // The chat batches are built once and reused for every profile batch. For example, 2500
        // profiles and 1500 chats give 3 × 2 = 6 queries.
        val chatIdChunks = chatIds.chunked(MAX_IN_CLAUSE_PARAMS)
        return profileIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { profileIdChunk ->
            chatIdChunks.flatMap { findByProfileIdInAndChatIdIn(profileIdChunk, it) }
        }
    }

    /**
     * The profile's settings updated strictly after the given instant, plus its settings of the
     * given chats whatever their update time. The chat ids go into one IN list.
     */
    @Query(
        """
        SELECT s
        FROM DbChatSettings s
        WHERE s.profileId = :profileId
        AND (s.updatedAt > :updatedAt OR s.chatId IN :chatIds)
        """
    )
    /**
     * A setting that matches both conditions is returned once. chatIds is not split into batches,
     * so the caller keeps it within the IN limit.
     */
    fun findByProfileIdAndUpdatedAtGreaterThanOrChatIdIn(
        profileId: String,
        updatedAt: Instant,
        chatIds: Collection<UUID>,
    ): List<DbChatSettings>

    @Modifying
    @Query("DELETE FROM DbChatSettings s WHERE s.chatId IN :chatIds")
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Bulk delete in batches of 1000 chat ids.
     */
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        // An empty input runs no statement.
        chatIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByChatIdIn(it) }
    }
}
