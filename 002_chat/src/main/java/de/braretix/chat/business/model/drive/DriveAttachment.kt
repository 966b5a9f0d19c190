/*
 * Describes a file stored in drive and attached to a chat message, and maps it to the persistence
 * row that links the file to that message.
 */
package de.braretix.chat.business.model.drive

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.util.UUID

data class DriveAttachment(
    val id: UUID,
    val name: String,
    val contentType: String,
    val driveDocumentId: DriveDocumentId,
    val driveDocumentVersionId: DriveDocumentVersionId,
    val size: Long,
    val height: Int?,
    val width: Int?,
) {

    companion object {
        /**
         * Builds a new row with a fresh random UUID, not this attachment's id, so repeated calls
         * give distinct rows; value wrappers are unwrapped, and contentType, name and size become
         * mimeType, fileName and fileSize.
         */
        fun DriveAttachment.toDbChatMessageAttachment(chatMessage: ChatMessage): DbChatMessageAttachment = DbChatMessageAttachment(
            id = UUID.randomUUID(),
            chatMessage = chatMessage.toDbChatMessage(),
            documentId = driveDocumentId.value,
            documentVersionId = driveDocumentVersionId.value,
            mimeType = contentType,
            fileName = name,
            fileSize = size,
            height = height,
            width = width
        )
    }
}
