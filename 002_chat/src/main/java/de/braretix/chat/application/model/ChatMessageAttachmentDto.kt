/*
 * Holds the display data for one chat message attachment and builds it from a
 * ChatMessageAttachment through an extension function in the companion. The mapping copies each
 * entity field one to one, renaming chatMessageId to messageId and createdAt to createDate. The
 * author profile is not read from the entity but passed in by the caller.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId

import java.time.Instant

/**
 * Represents the display data used for a [ChatMessageAttachment]. Use the function
 * [toChatMessageAttachmentDto] to map the [ChatMessageAttachment] entity to this dto.
 */
data class ChatMessageAttachmentDto(
    val id: ChatMessageAttachmentId,
    val messageId: ChatMessageId,
    val author: ProfileDto?,
    val documentId: DriveDocumentId,
    val documentVersionId: DriveDocumentVersionId,
    val mimeType: String,
    val fileName: String,
    val fileSize: Long,
    val height: Int?,
    val width: Int?,
    val createDate: Instant,
) {
    companion object {
        /**
         * author defaults to null, so a caller without a resolved profile still gets a complete
         * DTO whose author is simply empty.
         */
        fun ChatMessageAttachment.toChatMessageAttachmentDto(author: ProfileDto? = null): ChatMessageAttachmentDto {
            return ChatMessageAttachmentDto(
                id = this.id,
                messageId = this.chatMessageId,
                author = author,
                documentId = this.documentId,
                documentVersionId = this.documentVersionId,
                mimeType = this.mimeType,
                fileName = this.fileName,
                fileSize = this.fileSize,
                height = this.height,
                width = this.width,
                createDate = this.createdAt,
            )
        }
    }
}
