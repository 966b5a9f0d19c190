/*
 * Converts one chat message into a ChatMessageDto by doing its own lookups for that message alone.
 * It fetches the cited message through the service, the message's reactions, and the profiles of
 * the reactors and the author. It then localizes the text and assembles the DTO.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.util.mapToSet

internal class GetChatMessageFunction(
    private val includeCitation: Boolean,
    private val service: ChatMessageApplicationService,
    private val chatId: ChatId,
    private val authContext: AuthorizationContext
) : (ChatMessage) -> ChatMessageDto {
    override fun invoke(chatMessage: ChatMessage): ChatMessageDto {
        // A citation is looked up only when the flag is set, the message is a UserMessage and it
        // actually cites one; the cited message goes through the service's own access-checked
        // getChatMessage.
        val citedMessageDto = if (includeCitation && chatMessage is UserMessage && chatMessage.citedMessageId != null) {
            service.getChatMessage(chatId, chatMessage.citedMessageId, authContext)
        } else {
            null
        }
        // Reactions are requested for a one-element set; no entry for this id means no reactions,
        // which becomes an empty list.
        val reactions = service.chatMessageService.getReactions(setOf(chatMessage.id))[chatMessage.id]
        val reactionProfileIds = (reactions ?: listOf()).mapToSet { reaction -> reaction.authorId }
        // The author is added to the reactor ids so a single profile lookup also covers
        // getOrNotFound for the author.
        val profileDtos = service.findProfileDtos(reactionProfileIds + chatMessage.author)
        return ChatMessageDto.toChatMessageDto(
            chatMessage,
            ChatMessageApplicationService.getOrNotFound(profileDtos, chatMessage.author),
            service.chatLocalizationService.localizeMessage(chatMessage, authContext),
            citedMessageDto,
            ChatMessageApplicationService.toDtos(reactions ?: listOf(), profileDtos)
        )
    }
}
