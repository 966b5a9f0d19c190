package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId

/**
 * Unread state of one chat for one user. silent is set for a chat the user muted, whose messages
 * may be left out of badge counts.
 */
data class UserChatUnreadCount(
    val chatId: ChatId,
    val unreadCount: Long,
    val markedAsUnread: Boolean,
    val silent: Boolean,
)
