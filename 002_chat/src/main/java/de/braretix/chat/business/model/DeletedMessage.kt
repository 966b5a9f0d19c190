/*
 * Keeps a chat message's identity, chat, author and timestamps as a ChatMessage, with no field for
 * any message content.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * As a data class, two instances are equal only when all five fields match.
 */
data class DeletedMessage(
        override val id: ChatMessageId,
        override val chatId: ChatId,
        override val author: ProfileId,
        override val createdAt: Instant,
        override val updatedAt: Instant
) : ChatMessage
