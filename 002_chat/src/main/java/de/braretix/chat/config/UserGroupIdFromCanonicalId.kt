package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

/**
 * Parses a [UserGroupId] from its canonical form.
 */
internal class UserGroupIdFromCanonicalId(private val companion: UserGroupId.Companion): (String) -> UserGroupId {
  /**
   * Parse failures come from fromCanonicalId and are passed on to the caller.
   */
  override fun invoke(id: String): UserGroupId = companion.fromCanonicalId(id)
}
