/*
 * Stores one deletion record per chat, keyed by the chat's UUID, with the profile kept as its
 * canonical id string.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Suppress("detekt.AbstractClassCanBeConcreteClass")
@Entity
@Table(name = "ChatDeletion")
data class DbChatDeletion(
    @Id
    var chatId: UUID,

    var profileId: String,
) : DbAuditModel() {

    /**
     * Lets callers pass the typed ids: the ChatId is unwrapped to its UUID and the ProfileId
     * becomes its canonical string.
     */
    constructor(chatId: ChatId, profileId: ProfileId) : this(chatId.value, profileId.toCanonicalId())
}
