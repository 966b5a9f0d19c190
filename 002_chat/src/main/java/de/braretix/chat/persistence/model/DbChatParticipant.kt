/*
 * Stores one chat membership row, keyed by chat UUID plus canonical participant string, with the
 * permission saved as the enum constant's name. Companion extensions convert in both directions: a
 * business ChatParticipant or a flat DbChatParticipantDto becomes an entity, and an entity becomes
 * a ChatParticipant again. The audit timestamps from DbAuditModel are not constructor parameters,
 * so each mapper copies them in an apply block after construction.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatParticipantId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.persistence.model.DbChatParticipantId.Companion.toDbChatParticipantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ChatParticipant")
@IdClass(DbChatParticipantId::class)
data class DbChatParticipant(
    @Id
    var chatId: UUID,
    @Id
    var participantId: String,

    @Enumerated(EnumType.STRING)
    var permissionType: PermissionType,
) : DbAuditModel() {
    constructor(id: DbChatParticipantId, permissionType: PermissionType) : this(id.chatId, id.participantId, permissionType)

    companion object {
        fun ChatParticipant.toDbChatParticipant(): DbChatParticipant {
            val participant = this;
            return DbChatParticipant(id = participant.id.toDbChatParticipantId(), permissionType = participant.permissionType).apply {
                createdAt = participant.createdAt
                updatedAt = participant.updatedAt
            }
        }

        fun DbChatParticipantDto.toDbChatParticipant(): DbChatParticipant {
            val dbParticipant = this;
            return DbChatParticipant(
                chatId = dbParticipant.chatId,
                participantId = dbParticipant.participantId,
                permissionType = dbParticipant.permissionType
            ).apply {
                createdAt = dbParticipant.createdAt
                updatedAt = dbParticipant.updatedAt
            }
        }

        // Both timestamps must be set, because checkNotNull throws IllegalStateException on a null
        // one, for example on an entity built in memory that was never given audit values.
        fun DbChatParticipant.toChatParticipant(): ChatParticipant {
            return ChatParticipant(
                id = ChatParticipantId(
                    chatId = ChatId(this.chatId),
                    participantId = ParticipantId.fromCanonicalId(this.participantId)
                ),
                permissionType = this.permissionType,
                createdAt = checkNotNull(this.createdAt),
                updatedAt = checkNotNull(this.updatedAt),
            );
        }
    }
}
