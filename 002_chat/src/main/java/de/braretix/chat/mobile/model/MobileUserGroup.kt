/*
 * Mobile-facing view of a user group, built from a domain UserGroup plus a name and chat and
 * membership flags supplied by the caller.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.UserGroupId
import java.time.Instant

/**
 * Jackson writes modifyDate as a numeric timestamp rather than as an ISO-8601 string.
 */
data class MobileUserGroup(
    val id: UserGroupId,
    val name: String,
    val isAllUsersGroup: Boolean,
    val chattable: Boolean,
    val isMember: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val modifyDate: Instant,
) {
    companion object {
        /**
         * id, the all-tenant flag and updatedAt come from the group (updatedAt becomes
         * modifyDate); name, chattable and isMember come from the caller.
         */
        fun UserGroup.toMobileUserGroup(
            name: String,
            chattable: Boolean,
            isMember: Boolean,
        ): MobileUserGroup =
            MobileUserGroup(
                id,
                name,
                isAllTenantUsersGroup,
                chattable,
                isMember,
                updatedAt,
            )
    }
}
