package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * A message the chat service writes about an event in the chat (created, renamed, participants
 * added or removed, ...); the payload says which, the author is the profile that caused it.
 */
data class SystemMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    val payload: ChatMessagePayload,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
) : ChatMessage
