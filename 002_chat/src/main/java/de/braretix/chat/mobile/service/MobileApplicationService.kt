package de.braretix.chat.mobile.service

import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import java.time.Duration
import java.time.temporal.TemporalAmount
import org.springframework.stereotype.Service

/**
 * Mobile app services used by other services of the platform (see InternalController).
 */
@Service
class MobileApplicationService(
    private val chatReadDateService: ChatReadDateService,
    private val mobilePushTokenService: MobilePushTokenService,
) {
    /**
     * Unread message counts as the iOS app shows them on its badge, muted chats included; the same
     * counts as in the APNs new-message notifications.
     */
    fun getIosUnreadMessageCounts(profileIds: Set<ProfileId>): Map<ProfileId, Long> =
        ChatReadDateService.toUnreadMessageCounts(chatReadDateService.getUnreadCountsForUsers(profileIds), allowSilent = true)

    /**
     * Deletes by profile, so every device token of that user is removed.
     */
    fun deleteUserPushTokens(profileId: ProfileId) {
        mobilePushTokenService.deletePushTokens(profileId)
    }

    /**
     * The tenant-wide counterpart: the tokens of all profiles of the tenant.
     */
    fun deleteTenantPushTokens(tenantId: TenantId) {
        mobilePushTokenService.deletePushTokens(tenantId)
    }

    /**
     * 30 days. Changes older than this cannot be reported to a client that syncs later.
     */
    companion object {
        /**
         * How far back mobile change syncs reach; bookkeeping of removed entities older than this
         * is cleaned up.
         */
        val CHAT_CHANGES_MAX_AGE: TemporalAmount = Duration.ofDays(30)
    }
}
