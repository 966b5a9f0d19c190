package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

/**
 * Records a removed reaction, so that a client syncing later learns to drop it; keyed like the
 * reaction itself, so one row per removed reaction.
 */
@Entity
@IdClass(DbReactionId::class)
@Table(name = "RemovedMessageReactionForSync")
data class DbRemovedMessageReactionForSync(
    @Id
    var messageId: UUID,

    @Id
    var profileId: String,
) : DbAuditModel() {

    /**
     * The canonical profile id matches the key of the reaction itself. Saving the same pair again
     * updates the existing row rather than adding a second one.
     */
    constructor(chatMessageId: ChatMessageId, profileId: ProfileId) : this(chatMessageId.value, profileId.toCanonicalId())
}
