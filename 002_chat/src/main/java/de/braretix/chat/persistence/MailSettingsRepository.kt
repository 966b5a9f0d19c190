package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMailSettings
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

/**
 * Mail settings keyed by canonical profile id.
 */
@Repository
interface MailSettingsRepository : JpaRepository<DbMailSettings, String> {

    /**
     * Settings of every profile that wants mails, the recipients of the unread-chats mail.
     */
    fun findByMailDeliveryEnabledTrue(): List<DbMailSettings>

    /**
     * profileId is the entity key, so the wrapper's map keeps one entry per profile. An empty
     * input runs no query.
     */
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIds(profileIds)"))
    fun findByProfileIdIn(profileIds: Iterable<String>): List<DbMailSettings>

    /**
     * Settings keyed by profile id, 1000 ids per query; profiles without stored settings get no
     * key.
     */
    fun findByProfileIds(profileIds: Iterable<String>): Map<String, DbMailSettings> =
        profileIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByProfileIdIn(it) }.associateBy { it.profileId }
}
