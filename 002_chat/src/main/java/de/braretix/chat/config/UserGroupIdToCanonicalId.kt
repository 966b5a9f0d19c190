package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

/**
 * Renders the given [UserGroupId] in canonical form.
 */
internal object UserGroupIdToCanonicalId: (UserGroupId) -> String {
  /**
   * Stateless, so a single shared object is enough.
   */
  override fun invoke(id: UserGroupId): String = id.toCanonicalId()
}
