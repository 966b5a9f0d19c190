/*
 * Converts user mentions between the domain PersonMention and MobileUserMention, which carries
 * only the profile id and the name.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class MobileUserMention(
    val userId: ProfileId,
    val name: String,
) {

    companion object {

        fun PersonMention.toMobileUserMention(): MobileUserMention =
            MobileUserMention(
                userId = profileId,
                name = name,
            )

        /**
         * Both timestamps come from the clock at conversion time, through two separate instant()
         * calls, so they can differ slightly.
         */
        fun MobileUserMention.toPersonMention(
            clock: Clock,
        ): PersonMention =
            PersonMention(
                profileId = userId,
                name = name,
                createdAt = clock.instant(),
                updatedAt = clock.instant(),
            )
    }
}
