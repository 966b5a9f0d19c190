/*
 * Spring application event describing one pin action: the pinned message id, the profile that
 * pinned it and a list of pinned messages.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.PinnedMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

/**
 * pinnedMessages is a List, so it keeps its order and may hold duplicates.
 */
class MessagePinnedEvent(
    source: Any,
    /**
     * The chatId where the pinned message should be published to
     */
    val chatId: ChatId,
    val pinnedMessageId: ChatMessageId,
    val pinnedBy: ProfileId,
    val pinnedMessages: List<PinnedMessage>
) : ApplicationEvent(source)
