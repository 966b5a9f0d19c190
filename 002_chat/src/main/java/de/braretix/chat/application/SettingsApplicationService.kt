/*
 * Passes mail-delivery settings straight through to SettingsService, saving the flag for one
 * profile or reading the flags for a set of profiles.
 */
package de.braretix.chat.application

import de.braretix.chat.business.SettingsService
import de.braretix.chat.model.ProfileId
import org.springframework.stereotype.Service

@Service
class SettingsApplicationService(
    private val settingsService: SettingsService,
) {
    fun saveMailDeliveryEnabledSettingForProfile(
        profileId: ProfileId,
        isMailDeliveryEnabled: Boolean,
    ) {
        settingsService.saveMailDeliverySetting(profileId, isMailDeliveryEnabled)
    }

    /**
     * The map is returned exactly as SettingsService builds it.
     */
    fun getMailDeliveryEnabledSettingsForProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> =
        settingsService.getMailDeliveryEnabledSettingsForProfileIds(profileIds)
}
