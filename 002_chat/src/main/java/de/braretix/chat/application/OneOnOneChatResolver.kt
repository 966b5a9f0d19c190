/*
 * Finds or creates the one-on-one chat between the caller's profile and a partner profile. It
 * checks read rights on an existing chat, and create rights only when no chat exists.
 */
package de.braretix.chat.application

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ProfileId
import org.springframework.stereotype.Service

@Service
class OneOnOneChatResolver(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
) {

    fun getOrCreateOneOnOneChat(chatPartnerId: ProfileId, authContext: AuthorizationContext): Chat {
        chatParticipantService.getOneOnOneChatIdByChatPartnerId(chatPartnerId, authContext.profileId)
            ?.let { existingChatId ->
                authContext.checkReadChat(existingChatId)
                return chatService.getByIdForTenant(existingChatId, authContext.tenantId)
            }

        // Reached only when the participant lookup returns null, because the return inside let
        // leaves the method for an existing chat.
        authContext.checkCreateOneOnOneChat()
        return chatService.createOneOnOneChat(chatPartnerId, authContext.profileId, authContext.tenantId)
    }
}
