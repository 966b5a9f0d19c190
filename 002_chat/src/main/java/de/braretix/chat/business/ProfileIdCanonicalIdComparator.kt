/*
 * Orders ProfileId values by comparing their canonical ids through Kotlin's compareValues.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ProfileId

internal class ProfileIdCanonicalIdComparator : Comparator<ProfileId> {
    override fun compare(a: ProfileId, b: ProfileId): Int = compareValues(a.toCanonicalId(), b.toCanonicalId())
}
