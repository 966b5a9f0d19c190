/*
 * Batch variant of the message conversion: citations, profiles and reactions are loaded beforehand
 * and passed in as maps. Per message, only localization calls out to the service. The profile map
 * must therefore hold every message author, every cited message's author and every reactor.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

internal class GetMessagesFunction(
    private val citations: Map<ChatMessageId, ChatMessage>,
    private val profileDtos: Map<ProfileId, ProfileDto>,
    private val service: ChatMessageApplicationService,
    private val authContext: AuthorizationContext,
    private val reactions: Map<ChatMessageId, List<ChatMessageReaction>>
) : (ChatMessage) -> ChatMessageDto {
    override fun invoke(chatMessage: ChatMessage): ChatMessageDto {
        // Only UserMessage can cite; a missing or null cited id finds no map entry and yields no
        // citation.
        val citation = if (chatMessage is UserMessage) {
            citations[chatMessage.citedMessageId]
        } else {
            null
        }
        val citationDto: ChatMessageDto? = if (citation == null) {
            null
        } else {
            // The cited message is converted with the shorter overload, so it carries no citation
            // or reactions of its own and the nesting stays one level deep.
            ChatMessageDto.toChatMessageDto(
                citation,
                ChatMessageApplicationService.getOrNotFound(profileDtos, citation.author),
                service.chatLocalizationService.localizeMessage(citation, authContext)
            )
        }
        return ChatMessageDto.toChatMessageDto(
            chatMessage,
            ChatMessageApplicationService.getOrNotFound(profileDtos, chatMessage.author),
            service.chatLocalizationService.localizeMessage(chatMessage, authContext),
            citationDto,
            ChatMessageApplicationService.toDtos(reactions[chatMessage.id] ?: listOf(), profileDtos)
        )
    }
}
