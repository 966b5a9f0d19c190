/*
 * A UUID identifier tagged "DRIVE_DOCUMENT_VERSION". The companion parses it from its canonical
 * string and writes it back the same way. fromString simply calls fromCanonicalId.
 */
package de.braretix.chat.model

import java.util.UUID

class DriveDocumentVersionId(override val value: UUID) : UuidId() {
  override val type get() = "DRIVE_DOCUMENT_VERSION"

  companion object {
    fun fromCanonicalId(canonicalId: String) =
      fromCanonicalId(canonicalId, ::DriveDocumentVersionId)

    fun fromString(canonicalId: String): DriveDocumentVersionId = fromCanonicalId(canonicalId)

    fun driveDocumentVersionIdToJson(id: DriveDocumentVersionId): String = id.toCanonicalId()
  }
}
