/*
 * Spring application event that carries one chat id together with one profile id.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatSettingsChangedEvent(source: Any, val chatId: ChatId, val profileId: ProfileId) :
    ApplicationEvent(source)
