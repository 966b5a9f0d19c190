/*
 * Spring application event carrying a deleted user group's id and its members.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.model.UserGroupId
import org.springframework.context.ApplicationEvent

/**
 * Members come as a Set here, unlike the List in the members-added and members-removed events.
 */
class UserGroupDeletedEvent(
    source: Any,
    val userGroupId: UserGroupId,
    val userGroupMembers: Set<UserGroupMember>
) :
    ApplicationEvent(source)
