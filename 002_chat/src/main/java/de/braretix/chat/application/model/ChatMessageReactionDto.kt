package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId

/**
 * Represents the display data used for a [ChatMessageReaction]. Use the function
 * [toChatMessageReactionDto] to map the [ChatMessageReaction] entity to this dto.
 */
data class ChatMessageReactionDto(
    val reaction: String,
    val author: ProfileDto,
    val chatMessageId: ChatMessageId,
) {
    companion object {
        /**
         * Unlike the attachment mapping, the author is required here, so a reaction is never shown
         * without its profile.
         */
        fun ChatMessageReaction.toChatMessageReactionDto(author: ProfileDto): ChatMessageReactionDto =
            ChatMessageReactionDto(
                reaction = this.reaction,
                author = author,
                chatMessageId = this.chatMessageId,
            )
    }
}
