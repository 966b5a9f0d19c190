package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

/**
 * Covers several chats in one event; chatIds may hold a single id.
 */
class ChatsDeletedEvent(
    source: Any,
    /**
     * The chatIds of the deleted chats.
     */
    val chatIds: Set<ChatId>
) : ApplicationEvent(source)
