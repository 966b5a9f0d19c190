/*
 * Incoming request to post a message, turned into a business UserMessage by toUserMessage. The
 * caller supplies the chat, the author and the clock, and the creation timestamps come from one
 * reading of that clock.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.mobile.model.MobileUserMention.Companion.toPersonMention
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

import jakarta.validation.constraints.Size

import java.time.Clock

data class MobileNewChatMessage(
    val id: ChatMessageId,
    @field:Size(max = 10_000)
    val text: String?,
    val userMentions: List<MobileUserMention> = emptyList(),
    val citedMessageId: ChatMessageId? = null,
) {
    companion object {
        fun MobileNewChatMessage.toUserMessage(chatId: ChatId, authorId: ProfileId, clock: Clock): UserMessage {
            val now = clock.instant()
            // Null or empty text both become null, so "" is stored as null. The fourth argument is
            // always an empty list. Each mention is converted with the same clock.
            return UserMessage(
                id,
                chatId,
                text.takeUnless { it.isNullOrEmpty() },
                emptyList(),
                userMentions.map { it.toPersonMention(clock) },
                citedMessageId,
                authorId, now, now,
                null
            )
        }
    }
}
