/*
 * Maps a chat message attachment row, linked many-to-one to its parent message, and turns it into
 * the business ChatMessageAttachment model. The conversion wraps each raw UUID in its typed id and
 * takes the author from the parent message, because the attachment row stores no author of its
 * own.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ChatMessageAttachment")
@Suppress("detekt.AbstractClassCanBeConcreteClass")
data class DbChatMessageAttachment(
    @Id
    var id: UUID,

    @ManyToOne
    @JoinColumn(name = "message_id")
    var chatMessage: DbChatMessage,

    var documentId: UUID,

    var documentVersionId: UUID,

    var mimeType: String,

    var fileName: String,

    var fileSize: Long,

    val height: Int?,

    val width: Int?,
) : DbAuditModel() {

    /**
     * Prints only the id, so the output does not include the whole chatMessage relation.
     */
    override fun toString(): String = "Attachment:$id"

    companion object {
        /**
         * checkNotNull throws IllegalStateException if the inherited createdAt or updatedAt is
         * still null. The author string is read back with fromCanonicalId.
         */
        fun DbChatMessageAttachment.toChatMessageAttachment() =
            ChatMessageAttachment(
                id = ChatMessageAttachmentId(id),
                chatMessageId = ChatMessageId(chatMessage.id),
                authorId = ProfileId.fromCanonicalId(chatMessage.author),
                documentId = DriveDocumentId(documentId),
                documentVersionId = DriveDocumentVersionId(documentVersionId),
                mimeType = mimeType,
                fileName = fileName,
                fileSize = fileSize,
                height = height,
                width = width,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
    }
}
