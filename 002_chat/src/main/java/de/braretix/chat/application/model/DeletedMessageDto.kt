/*
 * Wraps a deleted chat message for clients, replacing its stored text with a localized message
 * that the caller passes in, together with the author profile it has already resolved.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class DeletedMessageDto(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val message: String,
    override val author: ProfileDto,
    override val createDate: Instant,
) : ChatMessageDto {

    /**
     * Always DELETED_MESSAGE, so clients can tell this DTO apart from other ChatMessageDto kinds.
     */
    override val messageType: ChatMessageDto.Type
        get() = ChatMessageDto.Type.DELETED_MESSAGE

    companion object {

        fun DeletedMessage.toDeletedMessageDto(author: ProfileDto, localizedMessage: String): DeletedMessageDto {
            return DeletedMessageDto(
                id = this.id,
                chatId = this.chatId,
                message = localizedMessage,
                author = author,
                createDate = this.createdAt,
            )
        }
    }
}
