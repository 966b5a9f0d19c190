/*
 * Spring application event announcing a newly created chat, carrying its id, the chat itself and
 * the creator's profile.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatCreatedEvent(
    source: Any,
    val chatId: ChatId,
    val chat: Chat,
    val creator: ProfileId
) : ApplicationEvent(source)
