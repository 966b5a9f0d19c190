/*
 * Mobile-facing view of a pinned chat message, built from either of two business models through
 * companion extension functions. Jackson writes both dates in numeric shape, and expirationDate
 * may be null.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.business.model.PinnedMessage
import de.braretix.chat.business.model.PinnedMessageInfo
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class MobilePinnedMessage(
    val chatId: ChatId,
    val messageId: ChatMessageId,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val pinDate: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val expirationDate: Instant?
) {
    companion object {
        fun PinnedMessageInfo.toMobilePinnedMessage(): MobilePinnedMessage = MobilePinnedMessage(
            chatId = chatId,
            messageId = messageId,
            pinDate = pinnedAt,
            expirationDate = expiresAt
        )
        /**
         * Takes the chat and message ids from the nested message, whereas the PinnedMessageInfo
         * variant reads them directly.
         */
        fun PinnedMessage.toMobilePinnedMessage(): MobilePinnedMessage = MobilePinnedMessage(
            chatId = message.chatId,
            messageId = message.id,
            pinDate = pinnedAt,
            expirationDate = expiresAt
        )
    }
}
