package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * Up to when a profile has read a chat; messages created after readDate are unread.
 * markedAsUnread is set when the profile marked the chat as unread by hand.
 */
data class ChatReadDate(
    val chatId: ChatId,
    val profileId: ProfileId,
    val readDate: Instant,
    val markedAsUnread: Boolean,
    val updatedAt: Instant,
)
