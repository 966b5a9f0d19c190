/*
 * Maps a row of the PinnedChatMessage table, keyed by message id, and converts it into the
 * business PinnedMessageInfo. The pin time comes from the createdAt inherited from DbAuditModel,
 * so only rows with that field set can be converted.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.PinnedMessageInfo
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.sql.Types
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode

@Entity
@Table(name = "PinnedChatMessage")
data class DbPinnedChatMessage(

    @Id
    var messageId: UUID,

    var chatId: UUID,

    @JdbcTypeCode(Types.TIMESTAMP)
    var expiresAt: Instant?,

    @JdbcTypeCode(Types.TIMESTAMP)
    var deletedAt: Instant? = null,

    ) : DbAuditModel() {

    /**
     * Kept for JPA, which builds entities through a no-arg constructor before filling in their
     * fields; HIDDEN keeps Kotlin code from calling it.
     */
    @Suppress("unused")
    @Deprecated(
        message = "No-arg constructor is hidden from direct usage",
        level = DeprecationLevel.HIDDEN
    )
    constructor() : this(
        ZeroUuid,
        ZeroUuid,
        null,
    )

    companion object {

        // Throws IllegalStateException if createdAt is null; expiresAt and deletedAt are copied as
        // they are and may be null.
        fun DbPinnedChatMessage.toPinnedMessageInfo(): PinnedMessageInfo = PinnedMessageInfo(
            chatId = ChatId(chatId),
            messageId = ChatMessageId(messageId),
            expiresAt = expiresAt,
            pinnedAt = checkNotNull(createdAt),
            deletedAt = deletedAt,
        )

    }

}
