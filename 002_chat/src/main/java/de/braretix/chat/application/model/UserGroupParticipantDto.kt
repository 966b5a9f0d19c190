/*
 * Presents a user group as a participant of one chat by joining an existing UserGroupDto with a
 * ChatParticipant record's chat id and permission type.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.UserGroupId

data class UserGroupParticipantDto(
  override val id: UserGroupId,
  override val name: String,
  override val isAllTenantUsersGroup: Boolean,
  override val chatId: ChatId,
  override val permissionType: PermissionType
) : BaseUserGroupDto, ParticipantDto {

  companion object {
    /**
     * Only chatId and permissionType are read from participant, so the caller must pass the entry
     * that belongs to this group.
     */
    fun UserGroupDto.toUserGroupParticipantDto(participant: ChatParticipant) =
      UserGroupParticipantDto(
        id,
        name,
        isAllTenantUsersGroup,
        participant.chatId,
        participant.permissionType
      )
  }
}
