package de.braretix.chat.business

import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.MailSettingsRepository
import de.braretix.chat.persistence.model.DbMailSettings
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Chat settings of a profile that are not bound to a chat: whether unread chats are sent by mail
 * (table mail_settings).
 */
@Service
class SettingsService(
    private val mailSettingsRepository: MailSettingsRepository,
) {
    /**
     * Stores the flag; the date of the last mail stays.
     */
    @Transactional
    fun saveMailDeliverySetting(profileId: ProfileId, mailDeliveryEnabled: Boolean) {
        val settings = mailSettingsRepository.findById(profileId.toCanonicalId())
            .orElseGet { DbMailSettings(profileId.toCanonicalId(), null, null) }
        settings.mailDeliveryEnabled = mailDeliveryEnabled
        mailSettingsRepository.save(settings)
    }

    /**
     * The flag of each profile; a profile that never set it gets [MAIL_DELIVERY_ENABLED_DEFAULT].
     */
    fun getMailDeliveryEnabledSettingsForProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> {
        val settings = mailSettingsRepository.findByProfileIds(profileIds.map { it.toCanonicalId() })
        return profileIds.associateWith {
            settings[it.toCanonicalId()]?.mailDeliveryEnabled ?: MAIL_DELIVERY_ENABLED_DEFAULT
        }
    }

    companion object {
        /**
         * Mails about unread chats are sent only to profiles that asked for them.
         */
        const val MAIL_DELIVERY_ENABLED_DEFAULT = false
    }
}
