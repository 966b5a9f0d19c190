/*
 * Pairs a user group id with a profile id in one serializable value.
 */
package de.braretix.chat.model

import java.io.Serializable

data class UserGroupMemberId(
    val groupId: UserGroupId,
    val profileId: ProfileId,
) : Serializable
