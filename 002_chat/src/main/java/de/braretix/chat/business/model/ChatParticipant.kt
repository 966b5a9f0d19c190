package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatParticipantId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import java.time.Instant

/**
 * A profile or user group taking part in a chat with a permission.
 */
data class ChatParticipant(
    val id: ChatParticipantId,
    val permissionType: PermissionType,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /**
     * Read from the composite id, so chat and participant can never disagree with it; a copy with
     * another id changes both.
     */
    val chatId: ChatId
        get() = id.chatId

    /**
     * Part of the id and not a field of its own, so it never shows up in equals as a separate
     * value.
     */
    val participantId: ParticipantId
        get() = id.participantId

    /**
     * What a change of participants compares for one id: a participant whose content differs
     * counts as updated.
     */
    val content: PermissionType
        get() = permissionType
}
