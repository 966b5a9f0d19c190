package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import org.springframework.context.ApplicationEvent

/**
 * Published when a profile changes. oldStatus is null when no previous status is known.
 */
class ProfileUpdatedEvent(
    source: Any,
    val profileId: ProfileId,
    val oldStatus: ProfileStatus?,
    val newStatus: ProfileStatus,
    /**
     * This property should indicate whether the name of the Profile has been changed.
     */
    val nameChanged: Boolean = false,
) :
    ApplicationEvent(source) {
    // active/deactivated are extension properties declared in ProfileStatus' companion object
    fun isActivationUpdate() = with(ProfileStatus) {
        // Only a switch between active and deactivated counts. A null oldStatus never counts, and
        // other status changes return false.
        when {
            oldStatus != null -> (oldStatus.active && newStatus.deactivated) || (oldStatus.deactivated && newStatus.active)
            else -> false
        }
    }
}
