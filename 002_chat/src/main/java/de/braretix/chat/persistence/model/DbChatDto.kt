/*
 * Holds one chat's columns as a flat, read-only value, in which a chat may have no title and no
 * last message.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatType
import java.time.Instant
import java.util.UUID

@Suppress("detekt.LongParameterList")
data class DbChatDto(
    val id: UUID,
    val title: String?,
    val type: ChatType,
    val tenantId: UUID,
    val lastMessageId: UUID?,
    val sortDate: Instant,
    val syncDate: Instant,
    val createdAt: Instant,
    val updatedAt: Instant,
)
