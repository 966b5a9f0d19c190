package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

/**
 * Raw pinned-message reference.
 *
 * @property chatId chat that owns the pinned message.
 * @property messageId pinned message.
 * @property expiresAt optional timestamp when the pin expires.
 * @property pinnedAt timestamp when the message was pinned.
 * @property deletedAt optional timestamp when the pin was removed.
 */
data class PinnedMessageInfo(
    val chatId: ChatId,
    val messageId: ChatMessageId,
    val expiresAt: Instant?,
    val pinnedAt: Instant,
    val deletedAt: Instant?,
)
