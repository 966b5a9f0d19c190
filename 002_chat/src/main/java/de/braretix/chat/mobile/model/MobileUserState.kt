/*
 * Mobile-side user states, with a one-to-one mapping from the domain ProfileStatus.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ProfileStatus

enum class MobileUserState {
    ACTIVE,
    BLOCKED,
    DEACTIVATED,
    DEACTIVATED_BLOCKED,
    DELETED;

    companion object {

        /**
         * The when is exhaustive, so adding a ProfileStatus constant breaks compilation here until
         * it is mapped; INACTIVE maps to DEACTIVATED.
         */
        fun ProfileStatus.toMobileUserState(): MobileUserState =
            when (this) {
                ProfileStatus.ACTIVE -> ACTIVE
                ProfileStatus.INACTIVE -> DEACTIVATED
                ProfileStatus.BLOCKED -> BLOCKED
                ProfileStatus.INACTIVE_BLOCKED -> DEACTIVATED_BLOCKED
                ProfileStatus.DELETED -> DELETED
            }
    }
}
