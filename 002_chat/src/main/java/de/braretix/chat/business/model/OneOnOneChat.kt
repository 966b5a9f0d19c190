/*
 * Holds a one-on-one chat as a Chat with only the shared Chat properties, without MultiUserChat's
 * title or icon.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.TenantId
import java.time.Instant

/**
 * Only lastMessageId may be null.
 */
data class OneOnOneChat(
        override val id: ChatId,
        override val tenantId: TenantId,
        override val lastMessageId: ChatMessageId?,
        override val sortDate: Instant,
        override val syncDate: Instant,
        override val createdAt: Instant,
        override val updatedAt: Instant
) : Chat
