package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * Settings of one profile for one chat. The defaults are the settings of a profile that never
 * changed them (not muted, never updated).
 */
data class ChatSettings(
    val chatId: ChatId,
    val profileId: ProfileId,
    val muted: Boolean = false,
    val updatedAt: Instant = Instant.EPOCH,
)
