/*
 * Lets an identity act as a permission role, either as itself or as an item combined with an
 * action.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

sealed interface PermissionRole {
    fun toRole(): Role
    fun toPermissionItemId(): String
    fun toActionRole(action: PermissionAction): Role = Role.itemRole(action.actionName, toPermissionItemId())
}
