package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * Represents a chat message, including its associated metadata and type.
 *
 * A chat message is either a user message, a system message or a deleted message.
 * This sealed interface provides a foundation for these different types of chat messages.
 *
 * @property id The unique identifier of the chat message.
 * @property chatId The identifier of the chat to which this message belongs.
 * @property author The identifier of the profile that authored this message.
 * @property createdAt The timestamp indicating when the message was created.
 * @property updatedAt The timestamp indicating when the message was last updated.
 */
sealed interface ChatMessage {
    /**
     * Every message kind carries this metadata. Because the interface is sealed, a when over
     * ChatMessage can be exhaustive without an else branch, and adding a new kind makes such
     * checks fail to compile until they handle it.
     */
    val id: ChatMessageId
    val chatId: ChatId
    val author: ProfileId
    val createdAt: Instant
    val updatedAt: Instant
}
