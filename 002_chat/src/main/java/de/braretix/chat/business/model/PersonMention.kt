package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbPersonMention
import de.braretix.chat.persistence.model.DbPersonMentionId
import java.time.Instant

/**
 * References a person mentioned in a specific chat message.
 *
 * @property profileId mentioned resolved profile.
 * @property name name used for the mention.
 * @property createdAt timestamp when this mention was created.
 * @property updatedAt timestamp when this mention was last updated.
 */
data class PersonMention(
    val profileId: ProfileId,
    val name: String,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /**
     * Mapping helpers live in the companion so callers must import them explicitly; the extension
     * receiver is the mention being converted.
     */
    companion object {
        fun PersonMention.toDbPersonMention(chatMessage: ChatMessage): DbPersonMention {
            // The key combines message id and canonical profile id, so one message holds at most
            // one mention per profile. Timestamps are not copied here, and the message is
            // converted again for every mention.
            return DbPersonMention(
                id = DbPersonMentionId(
                    messageId = chatMessage.id.value,
                    profileId = this.profileId.toCanonicalId(),
                ),
                chatMessage = chatMessage.toDbChatMessage(),
                name = this.name,
            )
        }
    }
}
