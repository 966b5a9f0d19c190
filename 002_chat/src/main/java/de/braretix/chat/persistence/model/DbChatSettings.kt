/*
 * Stores one profile's mute flag for one chat, keyed by the chat UUID plus the profile's canonical
 * string id. The conversion functions map these rows to and from the ChatSettings domain model,
 * and carry the inherited updatedAt audit value across in both directions.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

/**
 * Database entity for [ChatSettings].
 */
@Entity
@Table(name = "ChatSettings")
@IdClass(DbChatProfileId::class)
data class DbChatSettings(
    @Id
    var chatId: UUID,

    @Id
    var profileId: String,

    @Column(nullable = false)
    var muted: Boolean = false,
) : DbAuditModel() {
    /**
     * The conversions are extension functions inside the companion, so callers must import them
     * from it before use.
     */
    companion object {
        /**
         * Converts this entity to the corresponding [ChatSettings] domain model.
         */
        fun DbChatSettings.toChatSettings(): ChatSettings {
            // checkNotNull throws IllegalStateException if updatedAt is still null, so only
            // entities with that value set can be converted.
            return ChatSettings(
                chatId = ChatId(chatId),
                profileId = ProfileId.fromCanonicalId(profileId),
                muted = muted,
                updatedAt = checkNotNull(updatedAt),
            )
        }

        /**
         * Converts a [ChatSettings] domain model to its database entity representation.
         */
        fun ChatSettings.toDbChatSettings() = DbChatSettings(
            chatId = chatId.value,
            profileId = profileId.toCanonicalId(),
            muted = muted,
        ).also { entity ->
            entity.updatedAt = updatedAt
        }
    }
}
