/*
 * Holds the mobile client settings in a concurrent map keyed by setting id, each stamped with the
 * clock's instant when written. The constructor fills it with a version string, an edit time limit
 * and several flags set to "true". Callers read either the full list or only the settings modified
 * after a given instant, so clients can poll for changes.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileSetting
import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class MobileSettingsService(private val clock: Clock) {

    /**
     * Capacity matches the number of setting ids, since each id holds at most one entry and a
     * later write replaces the earlier setting.
     */
    private val settingsMap = ConcurrentHashMap<MobileSetting.SettingId, MobileSetting>(MobileSetting.SettingId.entries.size)

    init {

        set(MobileSetting.SettingId.JUCO_VERSION, "27.1.0-6639")

        set(MobileSetting.SettingId.EDIT_CHAT_MESSAGE_MAX_SECONDS, 300L)

        setEnabled(MobileSetting.SettingId.REACT)

        setEnabled(MobileSetting.SettingId.MULTI_USER_CHAT_ICONS)

        setEnabled(MobileSetting.SettingId.MULTI_USER_CHAT_ICON_PREVIEW)

        setEnabled(MobileSetting.SettingId.FORWARD_MESSAGES_ENABLED)

        setEnabled(MobileSetting.SettingId.PIN_MESSAGES_ENABLED)

        refreshFeatureToggleSettings()
    }

    fun getSettings(): List<MobileSetting> = settingsMap.values.toList()

    /**
     * The check is strictly after, so a setting stamped exactly at since is excluded. The order
     * follows map iteration, not modifyDate.
     */
    fun getSettingsUpdates(since: Instant): List<MobileSetting> =
        getSettings().filter { it.modifyDate.isAfter(since) }

    /**
     * Refreshes feature toggle settings whenever the refresh scope is refreshed.
     */
    @EventListener(RefreshScopeRefreshedEvent::class)
    fun onRefreshScopeRefreshed() {
        refreshFeatureToggleSettings()
    }

    private fun refreshFeatureToggleSettings() {
    }

    private fun set(id: MobileSetting.SettingId, value: String) {
        settingsMap[id] = MobileSetting(id, value, clock.instant())
    }

    /**
     * Numbers are stored as their decimal string, so 300L becomes "300".
     */
    private fun set(id: MobileSetting.SettingId, value: Long) {
        set(id, value.toString())
    }

    /**
     * Enable a flag in the config map
     */
    private fun setEnabled(id: MobileSetting.SettingId) {
        set(id, "true")
    }

    /**
     * Util method to avoid replacing settings when their value does not actually change.
     */
    private fun setIfChanged(id: MobileSetting.SettingId, value: String) {
        settingsMap.compute(id) { _, currentSetting ->
            when (currentSetting?.value) {
                value -> currentSetting // Value not changed, return input object
                else -> MobileSetting(id, value, clock.instant())
            }
        }
    }

}
