/*
 * Builds a UserGroupId from canonical id text by delegating to the companion given at
 * construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

private class UserGroupIdFromCanonicalIdFunction(
    private val companion: UserGroupId.Companion,
) : (String) -> UserGroupId {
    override fun invoke(text: String): UserGroupId = companion.fromCanonicalId(text)
}
