/*
 * Maps one stored emoji reaction, keyed by message UUID plus author profile string, to the
 * business ChatMessageReaction. The companion extension rebuilds the typed ids from those raw
 * columns.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@IdClass(DbReactionId::class) // Wichtig für zusammengesetzte IDs
@Table(name = "ChatMessageReaction")
data class DbChatMessageReaction(
    @Id
    var messageId: UUID,
    @Id
    var profileId: String,
    @Column(nullable = false)
    var reaction: String // Das Emoji
) : DbAuditModel() {

    companion object {
        /**
         * The profile column is parsed with ProfileId.fromCanonicalId, so it must hold the
         * canonical form that method accepts.
         */
        fun DbChatMessageReaction.toChatMessageReaction(): ChatMessageReaction =
            ChatMessageReaction(
                reaction = this.reaction,
                authorId = ProfileId.fromCanonicalId(this.profileId),
                chatMessageId = ChatMessageId(this.messageId)
            )
    }

}
