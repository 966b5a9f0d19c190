/*
 * Defines the properties every chat variant shares: identity, tenant, latest message and several
 * timestamps.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.TenantId
import java.time.Instant

sealed interface Chat {
    val id: ChatId
    val tenantId: TenantId
    /**
     * Nullable, so a chat can exist without a known last message.
     */
    val lastMessageId: ChatMessageId?
    val sortDate: Instant
    val syncDate: Instant
    val createdAt: Instant
    val updatedAt: Instant
}
