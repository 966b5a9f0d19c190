package de.braretix.chat.business.model

import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import de.braretix.chat.util.isAudioContentType
import de.braretix.chat.util.isImageContentType
import de.braretix.chat.util.isVideoContentType
import java.time.Instant

/**
 * Represents an attachment to a chat message, such as a file or a document.
 *
 * @property id The unique identifier of the attachment.
 * @property chatMessageId The identifier of the chat message to which this attachment belongs.
 * @property authorId The identifier of the profile that authored this attachment.
 * @property documentId The identifier of the document associated with this attachment.
 * @property documentVersionId The version identifier of the attached document.
 * @property mimeType The MIME type of the attached file.
 * @property fileName The name of the attached file.
 * @property fileSize The size of the attached file.
 * @property height The height of the attachment, or null if not available.
 * @property width The width of the attachment, or null if not available.
 * @property createdAt The timestamp indicating when the attachment was created.
 * @property updatedAt The timestamp indicating when the attachment was last updated.
 */
data class ChatMessageAttachment(
    val id: ChatMessageAttachmentId,
    val chatMessageId: ChatMessageId,
    val authorId: ProfileId,
    val documentId: DriveDocumentId,
    val documentVersionId: DriveDocumentVersionId,
    val mimeType: String,
    val fileName: String,
    val fileSize: Long,
    val height: Int?,
    val width: Int?,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * These helpers are extensions declared inside the companion object, so callers must
         * import them from ChatMessageAttachment.Companion before they can be called on an
         * instance.
         */
        fun ChatMessageAttachment.isImage(): Boolean = mimeType.isImageContentType()

        fun ChatMessageAttachment.isVideo(): Boolean = mimeType.isVideoContentType()

        fun ChatMessageAttachment.isAudio(): Boolean = mimeType.isAudioContentType()

        /**
         * With the prefix the text is the emoji, one space, then the file name, e.g. "🎬 clip.mp4".
         * Without it the file name is returned unchanged.
         */
        fun ChatMessageAttachment.toMessageText(addMimeTypePrefix: Boolean = false): String {
            return if (addMimeTypePrefix) {
                "${getMimeTypeEmoji()} $fileName"
            } else {
                fileName
            }
        }

        /**
         * Checks run in order and the first match wins, so a MIME type matching several helpers
         * gets the earlier emoji. Anything that is not image, video or audio falls back to the
         * document emoji.
         */
        private fun ChatMessageAttachment.getMimeTypeEmoji(): String {
            return when {
                isImage() -> "🖼"
                isVideo() -> "🎬"
                isAudio() -> "🔈"
                else -> "📄"
            }
        }

        /**
         * The author, creation and update timestamps are not passed to the database object. The
         * parent message is converted from the given chatMessage, so it should be the message that
         * chatMessageId refers to.
         */
        fun ChatMessageAttachment.toDbChatMessageAttachment(
            chatMessage: ChatMessage,
        ): DbChatMessageAttachment =
            DbChatMessageAttachment(
                id.value,
                chatMessage.toDbChatMessage(),
                documentId.value,
                documentVersionId.value,
                mimeType,
                fileName,
                fileSize,
                height,
                width,
            )
    }
}
