/*
 * Converts a requested mention into a timestamped person mention.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class SavePersonMentionDto(val profileId: ProfileId, val name: String) {
    companion object {

        /**
         * Reads the clock twice, so the two instants may differ on a live clock.
         */
        fun SavePersonMentionDto.toPersonMention(clock: Clock) =
            PersonMention(
                profileId,
                name,
                clock.instant(),
                clock.instant(),
            )
    }
}
