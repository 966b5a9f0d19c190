/*
 * Spring application event announcing that a profile marked a chat as read, with the instant of
 * reading.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant
import org.springframework.context.ApplicationEvent

class ChatMarkedAsReadEvent(
    source: Any,
    val chatId: ChatId,
    val profileId: ProfileId,
    val readDate: Instant
) : ApplicationEvent(source)
