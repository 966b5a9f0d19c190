/*
 * Maps chats between the business model and the JPA entity stored in the Chat table. toDbChat
 * flattens either chat variant into one row and records the variant from getType. toChat reads
 * that stored type back to decide which variant to build, so the two functions must stay in step.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ChatType.Companion.getType
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

@Entity
@Table(name = "Chat")
data class DbChat(
    @Id var id: UUID,
    var title: String?,
    @Enumerated(EnumType.STRING) var type: ChatType,
    var tenantId: UUID,
    var lastMessageId: UUID?,
    var iconId: UUID?,
    @JdbcTypeCode(SqlTypes.TIMESTAMP) var sortDate: Instant,
    @JdbcTypeCode(SqlTypes.TIMESTAMP) var syncDate: Instant
) : DbAuditModel() {
    companion object {
        /**
         * Builds one row from either variant; the private title and iconId extensions below make a
         * OneOnOneChat store null in both columns.
         */
        fun Chat.toDbChat(): DbChat = DbChat(
            id = id.value,
            title = title,
            type = getType(),
            tenantId = tenantId.value,
            lastMessageId = lastMessageId?.value,
            iconId = iconId?.value,
            sortDate = sortDate,
            syncDate = syncDate,
        ).also {
            // The audit timestamps belong to DbAuditModel rather than the constructor, so they are
            // copied onto the new entity inside also.
            it.createdAt = createdAt
            it.updatedAt = updatedAt
        }

        /**
         * This when is an expression over the enum, so adding a ChatType value stops compilation
         * until a matching branch exists here.
         */
        fun DbChat.toChat(): Chat = when (this.type) {
            ChatType.ONE_ON_ONE -> OneOnOneChat(
                id = ChatId(id),
                tenantId = TenantId(tenantId),
                lastMessageId = lastMessageId?.let { ChatMessageId(it) },
                sortDate = sortDate,
                syncDate = syncDate,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt)
            )
            ChatType.MULTI_USER_CHAT -> MultiUserChat(
                id = ChatId(id),
                title = checkNotNull(title),
                tenantId = TenantId(tenantId),
                lastMessageId = lastMessageId?.let { ChatMessageId(it) },
                sortDate = sortDate,
                syncDate = syncDate,
                iconId = iconId?.let { DriveDocumentId(it) },
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt)
            )
        }

        // Only multi-user chats carry a title; one-on-one chats have none
        private inline val Chat.title: String?
            get() = when (this) {
                is MultiUserChat -> this.title
                is OneOnOneChat -> null
            }

        // Only multi-user chats carry an icon; one-on-one chats have none
        private inline val Chat.iconId: DriveDocumentId?
            get() = when (this) {
                is MultiUserChat -> this.iconId
                is OneOnOneChat -> null
            }
    }
}
