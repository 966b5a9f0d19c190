/*
 * Spring application event holding a list of user group members and the source that published it.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember
import org.springframework.context.ApplicationEvent

class UserGroupMembersRemovedEvent(source: Any, val userGroupMembers: List<UserGroupMember>) :
    ApplicationEvent(source)
