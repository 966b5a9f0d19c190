/*
 * Stores and removes mobile push tokens through MobilePushTokenRepository, converting ProfileId
 * and TenantId into the canonical id strings and tenant values that the persistence layer keys on.
 * Registration looks up a row by token, platform and profile, then either updates that row's
 * mutable fields or builds a new entity, and saves the result. Unregistration deletes only a
 * matching row. Tokens are also removed in bulk by id list, by profile or by tenant, and
 * automatically when a profile is deleted or leaves ACTIVE status. The class keeps no state beyond
 * the repository.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.MobilePushTokenRepository
import de.braretix.chat.persistence.model.DbMobilePushToken
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toDbMobilePushTokenId
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toMobilePushToken
import java.util.Locale
import java.util.Optional
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class MobilePushTokenService(
        private val mobilePushTokenRepository: MobilePushTokenRepository
) {
    /**
     * Ids go to canonical form for the query and come back through fromCanonicalId for the map
     * keys, and each stored row becomes a MobilePushToken.
     */
    fun findByProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, List<MobilePushToken>> =
            mobilePushTokenRepository.findByProfileIds(profileIds.map { it.toCanonicalId() })
                    .mapKeys { ProfileId.fromCanonicalId(it.key) }
                    .mapValues { it.value.map { t -> t.toMobilePushToken() } }

    /**
     * Registering an existing token, platform and profile again updates that row instead of adding
     * a second one.
     */
    fun registerPushToken(
            token: String,
            platform: MobilePlatform,
            publicKey: String?,
            profileId: ProfileId,
            tenantId: TenantId,
            locale: Locale,
            iosSilenceAlerts: Boolean): MobilePushToken {
        // Validation comes first, so a blank token such as "   " is never looked up or saved.
        ValidationException.validate(token.isNotBlank()) { "Token is blank" }
        // save returns the persisted entity, which is then converted. For an existing row, this
        // writes the fields that findOrCreate changed.
        return mobilePushTokenRepository.save(
                findOrCreate(token, platform, publicKey, profileId, tenantId, locale, iosSilenceAlerts)).toMobilePushToken()
    }

    fun unregisterPushToken(
            token: String,
            platform: MobilePlatform,
            profileId: ProfileId) {
        ValidationException.validate(token.isNotBlank()) { "Token is blank" }
        // Only a row whose stored profile id equals the caller's canonical id is deleted. When no
        // row exists for this token, platform and profile, nothing happens and no error is raised.
        findByTokenAndPlatform(token, platform, profileId)
                .filter { it.profileId == profileId.toCanonicalId() }
                .ifPresent { mobilePushTokenRepository.delete(it) }
    }

    /**
     * Removes all given ids in one batch delete without loading the entities first.
     */
    fun deletePushTokens(ids: Iterable<MobilePushToken.Id>) {
        mobilePushTokenRepository.deleteAllByIdInBatch(ids.map { it.toDbMobilePushTokenId() })
    }

    /**
     * Runs in a transaction so the delete of every row belonging to the profile executes as one
     * unit. The tenant variant below does the same.
     */
    @Transactional
    fun deletePushTokens(profileId: ProfileId) {
        mobilePushTokenRepository.deleteByProfileId(profileId.toCanonicalId())
    }

    @Transactional
    fun deletePushTokens(tenantId: TenantId) {
        mobilePushTokenRepository.deleteByTenantId(tenantId.value)
    }

    /**
     * Invoked by Spring for each ProfileDeletedEvent. It performs the same delete as
     * deletePushTokens(profileId).
     */
    @EventListener
    @Transactional
    fun onProfileDeleted(profileDeletedEvent: ProfileDeletedEvent) {
        mobilePushTokenRepository.deleteByProfileId(profileDeletedEvent.profileId.toCanonicalId())
    }

    @EventListener
    @Transactional
    fun onProfileUpdated(profileUpdatedEvent: ProfileUpdatedEvent) {
        // Acts only on a transition out of ACTIVE. ACTIVE to any other status drops the tokens,
        // while a change between two non-active statuses, or into ACTIVE, keeps them.
        if (profileUpdatedEvent.oldStatus == ProfileStatus.ACTIVE
                && profileUpdatedEvent.newStatus != ProfileStatus.ACTIVE) {
            mobilePushTokenRepository.deleteByProfileId(profileUpdatedEvent.profileId.toCanonicalId())
        }
    }

    /**
     * Token, platform and profile are never changed here, because together they form the id that
     * found the row.
     */
    private fun findOrCreate(
            token: String,
            platform: MobilePlatform,
            publicKey: String?,
            profileId: ProfileId,
            tenantId: TenantId,
            locale: Locale,
            iosSilenceAlerts: Boolean): DbMobilePushToken =
            findByTokenAndPlatform(token, platform, profileId)
                    .map {
                        // keep the stored public key when none is given
                        it.publicKey = publicKey ?: it.publicKey
                        // Unlike the public key, tenant, locale and the iOS flag are always
                        // overwritten with the values from the latest registration.
                        it.tenantId = tenantId.value
                        it.locale = locale
                        it.iosSilenceAlerts = iosSilenceAlerts
                        it
                    }
                    .orElseGet { DbMobilePushToken(token, platform, publicKey, profileId.toCanonicalId(), tenantId.value, locale, iosSilenceAlerts) }

    /**
     * The token, platform and profile together form the id, so the same token string on two
     * platforms or of two profiles is two rows.
     */
    private fun findByTokenAndPlatform(
            token: String,
            platform: MobilePlatform,
            profileId: ProfileId
    ): Optional<DbMobilePushToken> =
            mobilePushTokenRepository.findById(DbMobilePushToken.Id(token, platform, profileId.toCanonicalId()))
}
