/*
 * Mobile-facing copy of a message reaction, built from the business ChatMessageReaction through
 * the companion extension, which copies its three fields.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

data class MobileMessageReaction(val messageId: ChatMessageId, val authorId: ProfileId, val reaction: String) {
    companion object {
        fun ChatMessageReaction.toMobileMessageReaction() = MobileMessageReaction(chatMessageId, authorId, reaction)
    }
}
