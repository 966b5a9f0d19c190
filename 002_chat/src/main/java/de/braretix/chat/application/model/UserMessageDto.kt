/*
 * Turns a business UserMessage into a ChatMessageDto for a user-written chat message. The
 * companion extension copies the ids, dates, mentions and forwarded flag and converts each
 * attachment. The caller supplies the author profile and may also pass the message text, cited
 * message and reactions.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.ChatMessageAttachmentDto.Companion.toChatMessageAttachmentDto
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class UserMessageDto(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val message: String?,
    override val author: ProfileDto,
    val attachments: List<ChatMessageAttachmentDto>,
    override val createDate: Instant,
    val editDate: Instant?,
    val personMentions: List<PersonMention>,
    val citedMessage: ChatMessageDto?,
    val reactions: List<ChatMessageReactionDto>,
    val forwarded: Boolean,
) : ChatMessageDto {
    /**
     * Always USER_MESSAGE and computed on each read rather than stored, so neither the constructor
     * nor copy() can set another type.
     */
    override val messageType: ChatMessageDto.Type
        get() = ChatMessageDto.Type.USER_MESSAGE

    companion object {
        /**
         * localizedMessage falls back to the stored message, citedMessage to null and reactions to
         * an empty list; createdAt and editedAt map to createDate and editDate.
         */
        fun UserMessage.toUserMessageDto(
            author: ProfileDto,
            localizedMessage: String? = message,
            citedMessage: ChatMessageDto? = null,
            reactions: List<ChatMessageReactionDto> = emptyList(),
        ) = UserMessageDto(
            id = id,
            chatId = chatId,
            message = localizedMessage,
            author = author,
            attachments = attachments.map { it.toChatMessageAttachmentDto() },
            createDate = createdAt,
            editDate = editedAt,
            personMentions = personMentions,
            citedMessage = citedMessage,
            reactions = reactions,
            forwarded = forwarded,
        )
    }
}
