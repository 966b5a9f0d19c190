package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import java.time.Instant

/**
 * Membership of a profile in a user group.
 */
data class UserGroupMember(
    val id: UserGroupMemberId,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /**
     * A group without memberships is missing from the map rather than mapped to an empty set; a
     * profile listed twice in a group counts once.
     */
    companion object {
        /**
         * The member profiles of each group among the memberships.
         */
        fun Iterable<UserGroupMember>.toProfileIdsByGroupId(): Map<UserGroupId, Set<ProfileId>> =
            groupBy({ it.id.groupId }, { it.id.profileId }).mapValues { (_, profileIds) -> profileIds.toSet() }
    }
}
