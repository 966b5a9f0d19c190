/*
 * Wraps UserGroupId.toCanonicalId as a reusable function value yielding its canonical string.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.UserGroupId

private object UserGroupIdToCanonicalId : (UserGroupId) -> String {
    override fun invoke(userGroupId: UserGroupId): String {
        return userGroupId.toCanonicalId()
    }
}
