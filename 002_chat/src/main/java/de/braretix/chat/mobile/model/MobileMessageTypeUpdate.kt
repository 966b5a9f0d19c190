/*
 * Update payload that changes only the type of the message with this id.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatMessageId

data class MobileMessageTypeUpdate(
    override val id: ChatMessageId,
    val type: MobileChatMessage.Type,
) : MobileMessageUpdate
