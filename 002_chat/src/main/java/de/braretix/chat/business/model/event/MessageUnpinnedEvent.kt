package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.PinnedMessage
import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

/**
 * Published when messages are unpinned. pinnedMessages is carried with chatId for publishing to
 * that chat.
 */
class MessageUnpinnedEvent(
    source: Any,
    /**
     * The chatId where the pinned messages should be published to
     */
    val chatId: ChatId,
    val pinnedMessages: List<PinnedMessage>
) : ApplicationEvent(source)
