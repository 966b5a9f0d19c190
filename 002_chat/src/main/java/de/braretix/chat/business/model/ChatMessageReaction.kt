package de.braretix.chat.business.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

/**
 * Represents a reaction to a chat message by a user.
 *
 * @property reaction The content or type of the reaction.
 * @property authorId The identifier of the profile that created this reaction.
 * @property chatMessageId The identifier of the chat message to which this reaction is associated.
 */
data class ChatMessageReaction(
    val reaction: String,
    val authorId: ProfileId,
    val chatMessageId: ChatMessageId,
)
