/*
 * Spring application event carrying a list of user group members, with no separate group id.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember
import org.springframework.context.ApplicationEvent

class UserGroupMembersAddedEvent(source: Any, val userGroupMembers: List<UserGroupMember>) :
    ApplicationEvent(source)
