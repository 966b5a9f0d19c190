/*
 * Spring application event announcing that a chat was marked for deletion, carrying the chat, the
 * deleting profile and a list of participants.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatMarkedForDeletionEvent(
    source: Any,
    val chat: Chat,
    val deletedBy: ProfileId,
    val participants: List<ChatParticipant>
) : ApplicationEvent(source)
