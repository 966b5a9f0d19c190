/*
 * Merges a profile's display data with one chat membership into a participant view that fulfils
 * both the profile and participant contracts.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus

data class ProfileParticipantDto(override val id: ProfileId,
                                 override val fullName: String,
                                 override val status: ProfileStatus,
                                 override val imageUrl: String,
                                 override val chatId: ChatId,
                                 override val permissionType: PermissionType) : BaseProfileDto, ParticipantDto {

    companion object {
        /**
         * Profile fields come from the receiver, chat id and permission from the participant;
         * nothing checks that both refer to the same profile, so the caller must pair them.
         */
        fun ProfileDto.toProfileParticipantDto(participant: ChatParticipant) =
            ProfileParticipantDto(this.id,
                                  this.fullName,
                                  this.status,
                                  this.imageUrl,
                                  participant.chatId,
                                  participant.permissionType)
    }

}
