package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType

import java.time.Instant

/**
 * Represents a chat with all the additional data to display chat inside the chat list.
 */
sealed interface ChatDto {
    val id: ChatId
    val title: String
    val type: ChatType
    val allowedActions: AllowedActions
    /**
     * Null when the chat has no message to show in the list.
     */
    val lastMessage: ChatMessageDto?
    val messageUnreadCount: Long
    val markedAsUnread: Boolean
    val amIMentioned: Boolean
    val updatedAt: Instant
    /**
     * Kept apart from updatedAt so the chat list can be ordered by its own date.
     */
    val sortDate: Instant
    /**
     * Null when no read date is recorded for the chat.
     */
    val readDate: Instant?
    val chatSettings: ChatSettingsDto
}
