/*
 * Maps a business UserGroup to its DTO, copying the id, the name and the all-tenant-users flag
 * unchanged.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.UserGroupId

data class UserGroupDto(
  override val id: UserGroupId,
  override val name: String,
  override val isAllTenantUsersGroup: Boolean
) : BaseUserGroupDto {

  companion object {
    fun UserGroup.toUserGroupDto() = UserGroupDto(id, name, isAllTenantUsersGroup)
  }
}
