/*
 * Builds a new multi-user chat whose icon is taken from uploaded drive attachments. When invoked
 * with the attachment list, it validates the first entry and copies its drive document id onto the
 * prepared chat. It then hands the chat, the participant permissions and the creator to
 * ChatService.createChat.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId

private class CreateChatWithIconAction(
    private val chat: MultiUserChat,
    private val service: ChatService,
    private val participants: Map<ParticipantId, PermissionType>,
    private val creator: ProfileId,
) : (List<DriveAttachment>) -> Chat {

    override fun invoke(driveAttachments: List<DriveAttachment>): Chat {
        // Only the first attachment counts. An empty list gives null, which still goes to
        // validateImage and, if that returns, leaves driveDocumentId null.
        val driveAttachment = driveAttachments.firstOrNull()
        ChatService.validateImage(driveAttachment)

        val newChat = chat.copy(
            driveDocumentId = driveAttachment?.driveDocumentId,
        )
        return service.createChat(newChat, participants, creator)
    }
}
