/*
 * Records that a chat message mentions a profile under a display name. The embedded key pairs a
 * message id with a profile id. Through @MapsId, the key's messageId is taken from the associated
 * DbChatMessage.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.MapsId
import jakarta.persistence.Table

/**
 * There is one row for each message and profile pair, so a profile mentioned twice in one message
 * gets the same key.
 */
@Entity
@Table(name = "PersonMention")
data class DbPersonMention(
    @EmbeddedId var id: DbPersonMentionId,
    @ManyToOne @MapsId("messageId") @JoinColumn(name = "message_id") var chatMessage: DbChatMessage,
    var name: String,
) : DbAuditModel() {
    // the chat message is left out of the string form
    override fun toString(): String = "DbPersonMention(id=$id, name=$name)"

    /**
     * The mapping drops the message and keeps the profile, the name and the audit timestamps.
     */
    companion object {
        /**
         * @throws IllegalStateException if the entity is not fetched from the DB
         */
        fun DbPersonMention.toPersonMention(): PersonMention =
            PersonMention(
                profileId = ProfileId.fromCanonicalId(id.profileId),
                name = name,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
    }
}
