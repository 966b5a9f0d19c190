/*
 * Stores mobile push tokens under a composite id and finds or removes them by profile or tenant;
 * lookups for many profiles go through findByProfileIds.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMobilePushToken
import de.braretix.chat.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface MobilePushTokenRepository : JpaRepository<DbMobilePushToken, DbMobilePushToken.Id> {
    @Deprecated("Use chunked version.", replaceWith = ReplaceWith("findByProfileIds(profileIds)"))
    fun findAllByProfileIdIn(profileIds: Iterable<String>): List<DbMobilePushToken>

    /**
     * Ids are queried in batches of MAX_IN_CLAUSE_PARAMS and the combined rows are grouped by
     * profileId, so profiles without tokens get no key and an empty input runs no query.
     */
    fun findByProfileIds(profileIds: Iterable<String>): Map<String, List<DbMobilePushToken>> =
        profileIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findAllByProfileIdIn(it) }.groupBy { it.profileId }

    fun deleteByProfileId(profileId: String)

    fun deleteByTenantId(tenantId: UUID)
}
