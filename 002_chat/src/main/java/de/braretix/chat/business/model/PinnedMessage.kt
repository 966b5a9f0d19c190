package de.braretix.chat.business.model

import java.time.Instant

/**
 * A pinned user message.
 *
 * @property message resolved user message referenced by the pin.
 * @property pinnedAt timestamp when the message was pinned.
 * @property expiresAt optional timestamp when the pin expires.
 */
data class PinnedMessage(
    val message: UserMessage,
    val pinnedAt: Instant,
    val expiresAt: Instant?,
)
