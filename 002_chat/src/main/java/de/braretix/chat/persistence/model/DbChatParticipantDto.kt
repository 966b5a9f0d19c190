/*
 * Carries one participant row as plain values, with timestamps that are never null.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.PermissionType
import java.time.Instant
import java.util.UUID

data class DbChatParticipantDto(
    val chatId: UUID,
    val participantId: String,
    val permissionType: PermissionType,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * The with block brings the DbChatParticipant companion extensions into scope, so the DTO
         * goes through the entity mapping and reuses its id parsing.
         */
        fun DbChatParticipantDto.toChatParticipant(): ChatParticipant = with(DbChatParticipant) { toDbChatParticipant().toChatParticipant() }
    }
}
