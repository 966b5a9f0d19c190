package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import java.time.Instant

/**
 * Mobile view of a chat with its participants by role and the actions the current user may take.
 * title is null for one-on-one chats. modifyDate is serialized as a number rather than an ISO
 * string because of the JsonFormat shape.
 */
data class MobileChat(
    val id: ChatId,
    val type: MobileChatType,
    val title: String?,
    val userParticipants: Map<ProfileId, MobileRole>,
    val userGroupParticipants: Map<UserGroupId, MobileRole>,
    val actions: Set<MobileAction>,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val modifyDate: Instant,
)
