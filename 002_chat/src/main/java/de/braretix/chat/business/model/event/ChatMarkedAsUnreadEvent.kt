/*
 * Spring application event announcing that a profile marked a chat as unread; it carries no
 * timestamp.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatMarkedAsUnreadEvent(
    source: Any,
    val chatId: ChatId,
    val profileId: ProfileId
) : ApplicationEvent(source)
