/*
 * Turns an incoming message request into a user message bound to a chat, an author and timestamps.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class SaveChatMessageDto(val id: ChatMessageId, val message: String?, val citedMessageId: ChatMessageId? = null) {

    companion object {

        /**
         * Both timestamps come from separate clock.instant() calls, so a live clock can give
         * slightly different values; the fourth argument is always empty, and mentions default to
         * none.
         */
        fun SaveChatMessageDto.toUserMessage(chatId: ChatId,
                                             author: ProfileId,
                                             clock: Clock,
                                             personMentions: List<PersonMention> = emptyList()) =
            UserMessage(
                id, chatId, message, emptyList(), personMentions, citedMessageId, author, clock.instant(),
                clock.instant(),
            )
    }
}
