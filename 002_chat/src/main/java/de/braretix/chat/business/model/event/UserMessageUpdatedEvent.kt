/*
 * Spring application event carrying an updated user message and the id of its chat.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

/**
 * chatId is passed separately from chatMessage.
 */
class UserMessageUpdatedEvent(
    source: Any,
    val chatMessage: UserMessage,
    val chatId: ChatId,
) : ApplicationEvent(source)
