/*
 * Holds the request data for creating a chat and builds the matching Chat subtype from it. The
 * chat type picks the concrete class, and every timestamp is taken from one read of the given
 * Clock.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.TenantId
import jakarta.validation.constraints.Size
import java.time.Clock

data class CreateChatDto(
    @Size(max = 250)
    val title: String?,
    val type: ChatType,
    val participants: Map<ParticipantId, PermissionType>
) {

    companion object {
        fun CreateChatDto.toChat(chatId: ChatId, tenantId: TenantId, clock: Clock): Chat {
            // Read once so that all timestamp arguments below hold the same instant.
            val now = clock.instant()
            return when (this.type) {
                // The title is not passed for one-on-one chats, so any title given in the request
                // is dropped.
                ChatType.ONE_ON_ONE -> OneOnOneChat(
                    chatId,
                    tenantId,
                    null,
                    now,
                    now,
                    now,
                    now
                )

                ChatType.MULTI_USER_CHAT -> MultiUserChat(
                    chatId,
                    title ?: "",
                    tenantId,
                    null,
                    now,
                    now,
                    null,
                    now,
                    now
                )
            }
        }
    }
}
