/*
 * Describes attachment metadata for mobile clients and builds it from a business
 * ChatMessageAttachment.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.ChatMessageService.Companion.hasThumbnail
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import java.util.UUID

/**
 * A random id is generated only when the caller omits one; the mapper below always passes the
 * source attachment's id.
 */
data class MobileAttachment(val id: ChatMessageAttachmentId = ChatMessageAttachmentId(UUID.randomUUID()), val contentType: String, val filename: String, val size: Long, val imageWidth: Int?,
                            val imageHeight: Int?, val hasThumbnail: Boolean) {

    companion object {
        /**
         * Copies fields one to one, renaming mimeType, fileName and fileSize, and takes the
         * thumbnail flag from the imported hasThumbnail extension.
         */
        fun ChatMessageAttachment.toMobileAttachment(): MobileAttachment =
            MobileAttachment(this.id, this.mimeType, this.fileName, this.fileSize, this.width, this.height, this.hasThumbnail)
    }
}
