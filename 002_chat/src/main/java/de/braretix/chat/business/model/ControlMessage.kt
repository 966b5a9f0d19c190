package de.braretix.chat.business.model

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.PinnedMessageDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

/**
 * Control messages carry meta information about chats and profiles.
 */
sealed interface ControlMessage {
    /**
     * Nullable because ProfileUpdated is the only case without a chat; every other case overrides
     * it with a non-null ChatId, so callers must handle null before routing by chat.
     */
    val chatId: ChatId?

    /**
     * A profile was updated; not bound to a chat.
     */
    data class ProfileUpdated(val profile: ProfileDto) : ControlMessage {
        // Always null: a profile change concerns every chat the profile takes part in, so it is
        // not tied to one chat and must be delivered without a chat filter.
        override val chatId: ChatId? = null
    }

    /**
     * A participant was added to a chat.
     */
    data class AddedToChat(override val chatId: ChatId) : ControlMessage

    /**
     * A participant was removed from a chat.
     */
    data class RemovedFromChat(override val chatId: ChatId) : ControlMessage

    /**
     * A message of a chat was loaded.
     */
    data class LoadMessage(
        override val chatId: ChatId,
        val chatMessageId: ChatMessageId,
    ) : ControlMessage

    /**
     * A chat was marked as read.
     */
    data class ChatMarkedAsRead(
        override val chatId: ChatId,
        val readDate: Instant,
    ) : ControlMessage

    /**
     * A chat was marked as unread.
     */
    data class ChatMarkedAsUnread(override val chatId: ChatId) : ControlMessage

    /**
     * The settings of a chat were changed.
     */
    data class ChatSettingsChanged(override val chatId: ChatId) : ControlMessage

    /**
     * The title of a chat was changed.
     */
    data class ChatTitleChanged(override val chatId: ChatId) : ControlMessage

    /**
     * The icon of a chat was changed.
     */
    data class ChatIconChanged(override val chatId: ChatId) : ControlMessage

    /**
     * The participants of a chat were updated.
     */
    data class ParticipantsUpdated(override val chatId: ChatId) : ControlMessage

    /**
     * A message has been updated.
     */
    data class UpdatedMessage(
        override val chatId: ChatId,
        val chatMessage: ChatMessageDto,
    ) : ControlMessage

    /**
     * The pinned messages of a chat have been updated.
     */
    data class PinnedMessagesUpdated(
        override val chatId: ChatId,
        val pinnedMessages: List<PinnedMessageDto>,
    ) : ControlMessage
}
