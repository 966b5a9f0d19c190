/*
 * Orders UserGroupId values by comparing their canonical ids through Kotlin's compareValues.
 */
package de.braretix.chat.business

import de.braretix.chat.model.UserGroupId

internal class UserGroupIdCanonicalIdComparator : Comparator<UserGroupId> {
    override fun compare(a: UserGroupId, b: UserGroupId): Int = compareValues(a.toCanonicalId(), b.toCanonicalId())
}
