/*
 * Spring application event announcing a deleted chat message, carrying the chat but only the
 * message's id.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatMessageId
import org.springframework.context.ApplicationEvent

class ChatMessageDeletedEvent(
    source: Any,
    val chat: Chat,
    val chatMessageId: ChatMessageId
) : ApplicationEvent(source)
