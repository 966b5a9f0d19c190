package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * Represents the time of the last mail delivery for a chat and profile.
 *
 * @property chatId The ID of the chat.
 * @property profileId The ID of the profile.
 * @property lastMailDeliveryDate The time of the last mail delivery.
 */
data class ChatMailDeliveryDate(
    val chatId: ChatId,
    val profileId: ProfileId,
    val lastMailDeliveryDate: Instant,
)
