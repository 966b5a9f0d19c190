package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

/**
 * Records that a profile lost access to a chat, so that a client syncing later learns to drop the
 * chat. Own id, so the same chat and profile pair may be recorded several times.
 */
@Entity
@Table(name = "RemovedParticipantProfileForSync")
data class DbRemovedParticipantProfileForSync(
    @Id
    var id: UUID,

    var chatId: UUID,

    var profileId: String,
) : DbAuditModel() {

    /**
     * A new random id on every call, so each removal becomes its own row and repeated pairs are
     * never merged.
     */
    constructor(chatId: ChatId, profileId: ProfileId) : this(UUID.randomUUID(), chatId.value, profileId.toCanonicalId())

    /**
     * Projection for queries that select only the chat id.
     */
    interface ChatIdProjection {
        // The name must match the selected chatId property.
        val chatId: UUID
    }
}
