/*
 * Holds a group chat as a Chat: the shared Chat properties plus a title and an optional icon
 * referenced by DriveDocumentId.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import java.time.Instant

/**
 * lastMessageId and iconId may be null, while title is always a non-null string.
 */
data class MultiUserChat(
        override val id: ChatId,
        val title: String,
        override val tenantId: TenantId,
        override val lastMessageId: ChatMessageId?,
        override val sortDate: Instant,
        override val syncDate: Instant,
        val iconId: DriveDocumentId?,
        override val createdAt: Instant,
        override val updatedAt: Instant
) : Chat
