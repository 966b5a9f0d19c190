/*
 * Defines the shared fields of every chat message DTO and maps a business message to the DTO
 * variant for its concrete subtype.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.DeletedMessageDto.Companion.toDeletedMessageDto
import de.braretix.chat.application.model.SystemMessageDto.Companion.toSystemMessageDto
import de.braretix.chat.application.model.UserMessageDto.Companion.toUserMessageDto
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

sealed interface ChatMessageDto {
    companion object {
        /**
         * The caller supplies the author profile and localized text; the cited message and
         * reactions are passed on only for user messages.
         */
        fun ChatMessage.toChatMessageDto(
            author: ProfileDto,
            localizedMessage: String?,
            citedMessage: ChatMessageDto? = null,
            reactions: List<ChatMessageReactionDto>? = emptyList(),
        ): ChatMessageDto =
            when (val chatMessage = this) {
                is UserMessage -> {
                    // A null reactions argument becomes an empty list here, so user message DTOs
                    // never receive null reactions.
                    chatMessage.toUserMessageDto(
                        author, localizedMessage, citedMessage, reactions ?: emptyList()
                    )
                }
                is SystemMessage -> {
                    // System messages need localized text; a null value throws
                    // IllegalStateException.
                    chatMessage.toSystemMessageDto(author, checkNotNull(localizedMessage))
                }
                is DeletedMessage -> {
                    // Deleted messages have the same non-null text requirement as system messages.
                    chatMessage.toDeletedMessageDto(author, checkNotNull(localizedMessage))
                }
            }
    }

    /**
     * One value for each DTO kind, matching the three message subtypes handled by the mapper.
     */
    enum class Type {
        USER_MESSAGE,
        SYSTEM_MESSAGE,
        DELETED_MESSAGE
    }

    val id: ChatMessageId
    val chatId: ChatId
    val messageType: Type
    val message: String?
    val author: ProfileDto
    val createDate: Instant
}
