package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

/**
 * Published when participants of a chat change. Each change kind has a participant set and an
 * effective-profile set, all empty by default, so a caller fills only the kinds that apply.
 * withSystemMessage has no default and must always be chosen.
 */
class ChatParticipantsChangedEvent(
    source: Any,
    val chatId: ChatId,
    /**
     * Indicates whether the corresponding chat was just created
     */
    val isNewChat: Boolean = false,

    val participantsAdded: Set<ParticipantId> = emptySet(),
    val effectiveProfileIdsAdded: Set<ProfileId> = emptySet(),
    val participantsRemoved: Set<ParticipantId> = emptySet(),
    val effectiveProfileIdsRemoved: Set<ProfileId> = emptySet(),
    val participantsUpdated: Set<ParticipantId> = emptySet(),
    val effectiveProfileIdsUpdated: Set<ProfileId> = emptySet(),
    /**
     * Indicates whether a system message should be appended to the chat
     * that informs about the added and removed participants
     */
    val withSystemMessage: Boolean,
    /**
     * The profile that triggered the change, can be null if the change was
     * not triggered by a user
     */
    val updater: ProfileId? = null,
) :
    ApplicationEvent(source)
