package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

/**
 * Renders the given [DriveDocumentId] in canonical form.
 */
internal object DriveDocumentIdToCanonicalId: (DriveDocumentId) -> String {
  /**
   * Stateless, so a single shared object is enough.
   */
  override fun invoke(id: DriveDocumentId): String = id.toCanonicalId()
}
