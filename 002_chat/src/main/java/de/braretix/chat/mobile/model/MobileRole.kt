/*
 * Maps each mobile role to the permission type of the same name and back, one to one, so
 * converting there and back returns the starting value.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.PermissionType

enum class MobileRole {
    READER,
    WRITER,
    MANAGER,
    ;

    companion object {
        fun PermissionType.toMobileRole(): MobileRole {
            // This when has no else, so adding a PermissionType value stops compilation here until
            // a matching role is added.
            return when (this) {
                PermissionType.READER -> MobileRole.READER
                PermissionType.WRITER -> MobileRole.WRITER
                PermissionType.MANAGER -> MobileRole.MANAGER
            }
        }

        fun MobileRole.toPermissionType(): PermissionType {
            return when (this) {
                MobileRole.READER -> PermissionType.READER
                MobileRole.WRITER -> PermissionType.WRITER
                MobileRole.MANAGER -> PermissionType.MANAGER
            }
        }
    }
}
