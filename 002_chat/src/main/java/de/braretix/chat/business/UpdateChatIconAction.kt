/*
 * Replaces an existing chat's icon with the first uploaded drive attachment. After validating that
 * attachment, it copies the old chat with the new document id and a change timestamp from the
 * service clock. Old and new versions then go to ChatService.updateChat together with the updater.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.model.ProfileId

private class UpdateChatIconAction(
    private val oldChat: Chat,
    private val service: ChatService,
    private val updater: ProfileId,
) : (List<DriveAttachment>) -> Chat {

    override fun invoke(driveAttachments: List<DriveAttachment>): Chat {
        val driveAttachment = driveAttachments.firstOrNull()
        ChatService.validateImage(driveAttachment)

        // The cast throws ClassCastException unless oldChat is a MultiUserChat. An empty list sets
        // driveDocumentId to null once validation returns.
        val newChat = (oldChat as MultiUserChat).copy(
            driveDocumentId = driveAttachment?.driveDocumentId,
            iconChangedAt = service.clock.instant(),
        )
        return service.updateChat(oldChat, newChat, updater)
    }
}
