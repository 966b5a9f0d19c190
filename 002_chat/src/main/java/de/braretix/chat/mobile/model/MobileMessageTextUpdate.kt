/*
 * Payload replacing a message's text and mentions; validation caps the text at 10,000 characters.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatMessageId

import jakarta.validation.constraints.Size

data class MobileMessageTextUpdate(
    override val id: ChatMessageId,
    @field:Size(max = 10_000)
    val text: String,
    val userMentions: List<MobileUserMention> = emptyList(),
) : MobileMessageUpdate
