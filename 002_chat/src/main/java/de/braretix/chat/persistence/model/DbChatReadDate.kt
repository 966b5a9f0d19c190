/*
 * Converts one profile's read marker for a chat between the business ChatReadDate and a JPA
 * entity, carrying the audit update time across in both directions.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatReadDate
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "ChatReadDate")
@IdClass(DbChatProfileId::class)
data class DbChatReadDate(
    @Id var chatId: UUID,
    @Id var profileId: String,
    var readDate: Instant,
    var markedAsUnread: Boolean
) : DbAuditModel() {

    companion object {
        fun ChatReadDate.toDbChatReadDate() = DbChatReadDate(
            chatId = this.chatId.value,
            profileId = this.profileId.toCanonicalId(),
            readDate = this.readDate,
            markedAsUnread = this.markedAsUnread
        ).also {
            // updatedAt is not a constructor parameter, so it must be copied after the entity is
            // built.
            it.updatedAt = this.updatedAt
        }

        fun DbChatReadDate.toChatReadDate() = ChatReadDate(
            chatId = ChatId(this.chatId),
            profileId = ProfileId.fromCanonicalId(this.profileId),
            readDate = this.readDate,
            markedAsUnread = this.markedAsUnread,
            updatedAt = checkNotNull(this.updatedAt)
        )
    }
}
