/*
 * Spring application event carrying a chat's state before and after a change, plus the profile
 * that made it.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

/**
 * chatId is its own field and is not read from oldChat or newChat.
 */
class ChatUpdatedEvent(
    source: Any,
        val chatId: ChatId,
    val oldChat: Chat,
    val newChat: Chat,
    /**
     * The profile that triggered the change
     */
    val updater: ProfileId,
) : ApplicationEvent(source)
