/*
 * Incoming request to create a chat, converted into a business Chat by toChat. The type field
 * picks the chat class, and the caller supplies the tenant and the clock. The title is limited to
 * 250 characters by validation.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId

import jakarta.validation.constraints.Size

import java.time.Clock

data class MobileNewChat(
    val id: ChatId,
    val type: MobileChatType,
    @field:Size(max = 250)
    val title: String,
    val userParticipants: Map<ProfileId, MobileRole> = emptyMap(),
    val userGroupParticipants: Map<UserGroupId, MobileRole> = emptyMap()
) {
    companion object {
        fun MobileNewChat.toChat(tenantId: TenantId, clock: Clock): Chat {
            // The clock is read once, so every timestamp of the new chat holds the same instant.
            val now = clock.instant()
            return when (type) {
                // The title is not passed for one-on-one chats.
                MobileChatType.ONE_ON_ONE -> OneOnOneChat(
                    id, tenantId, null,
                    now, now,
                    now, now
                )

                // Multi-user chats receive the title as the second argument.
                MobileChatType.MULTI_USER_CHAT -> MultiUserChat(
                    id, title, tenantId, null, now, now,
                    null, now, now
                )
            }
        }
    }
}
