/*
 * Turns business-level ControlMessage events into a transport DTO that carries a fresh id, the
 * optional chat id, an enum tag and a small payload map. The extension toControlMessageDto drives
 * the conversion and delegates to two private when-expressions: one picks the enum tag and one
 * builds the payload from the subtype's data.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.model.ChatId
import java.util.UUID

data class ControlMessageDto(
    val id: UUID,
    val chatId: ChatId?,
    val controlMessageType: Companion.ControlMessageType,
    val payload: Map<String, Any>
) {

    /**
     * Computed on each read rather than held as a constructor property, so it is always
     * "CONTROL_MESSAGE" and stays out of equals, hashCode and copy.
     */
    val messageType: String
        get() = MESSAGE_TYPE

    companion object {
        private const val MESSAGE_TYPE = "CONTROL_MESSAGE"

        /**
         * Declared inside the companion, so code outside refers to it as
         * ControlMessageDto.Companion.ControlMessageType.
         */
        enum class ControlMessageType() {
            PROFILE_UPDATED, ADDED_TO_CHAT, REMOVED_FROM_CHAT, LOAD_MESSAGE, CHAT_MARKED_AS_READ, CHAT_MARKED_AS_UNREAD,
            CHAT_SETTINGS_CHANGED, CHAT_TITLE_CHANGED, CHAT_ICON_CHANGED, PARTICIPANTS_UPDATED, UPDATED_MESSAGE, PINNED_MESSAGES_UPDATED
        }

        /**
         * Each call draws a new random UUID, so converting the same ControlMessage twice gives two
         * DTOs that are not equal.
         */
        fun ControlMessage.toControlMessageDto() = ControlMessageDto(
            id = UUID.randomUUID(),
            chatId = this.chatId,
            controlMessageType = getControlMessageType(this),
            payload = getPayload(this)
        )

        /**
         * Has no else branch, so a new ControlMessage subtype must be mapped here before this
         * expression compiles.
         */
        private fun getControlMessageType(controlMessage: ControlMessage) = when (controlMessage) {
            is ControlMessage.ProfileUpdated -> ControlMessageType.PROFILE_UPDATED
            is ControlMessage.AddedToChat -> ControlMessageType.ADDED_TO_CHAT
            is ControlMessage.RemovedFromChat -> ControlMessageType.REMOVED_FROM_CHAT
            is ControlMessage.LoadMessage -> ControlMessageType.LOAD_MESSAGE
            is ControlMessage.ChatMarkedAsRead -> ControlMessageType.CHAT_MARKED_AS_READ
            is ControlMessage.ChatMarkedAsUnread -> ControlMessageType.CHAT_MARKED_AS_UNREAD
            is ControlMessage.ChatSettingsChanged -> ControlMessageType.CHAT_SETTINGS_CHANGED
            is ControlMessage.ChatTitleChanged -> ControlMessageType.CHAT_TITLE_CHANGED
            is ControlMessage.ChatIconChanged -> ControlMessageType.CHAT_ICON_CHANGED
            is ControlMessage.ParticipantsUpdated -> ControlMessageType.PARTICIPANTS_UPDATED
            is ControlMessage.UpdatedMessage -> ControlMessageType.UPDATED_MESSAGE
            is ControlMessage.PinnedMessagesUpdated -> ControlMessageType.PINNED_MESSAGES_UPDATED
        }

        /**
         * Only five subtypes carry data, each under a single fixed key; for example
         * ChatMarkedAsRead yields {"readDate" to its readDate}, while AddedToChat falls to else
         * and sends an empty map.
         */
        private fun getPayload(controlMessage: ControlMessage): Map<String, Any> = when (controlMessage) {
            is ControlMessage.ProfileUpdated -> mapOf("profile" to controlMessage.profile)
            is ControlMessage.LoadMessage -> mapOf("chatMessageId" to controlMessage.chatMessageId)
            is ControlMessage.UpdatedMessage -> mapOf("chatMessage" to controlMessage.chatMessage)
            is ControlMessage.ChatMarkedAsRead -> mapOf("readDate" to controlMessage.readDate)
            is ControlMessage.PinnedMessagesUpdated -> mapOf("pinnedMessages" to controlMessage.pinnedMessages)
            else -> mapOf()
        }
    }
}
