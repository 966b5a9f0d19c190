/*
 * Common user group fields; sealed, so implementers share this package and module.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.UserGroupId

sealed interface BaseUserGroupDto {
    val id: UserGroupId
    val name: String
    val isAllTenantUsersGroup: Boolean
}
