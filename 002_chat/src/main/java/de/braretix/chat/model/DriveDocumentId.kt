/*
 * A UUID identifier tagged "DRIVE_DOCUMENT". The companion parses canonical id strings through the
 * UuidId helper and writes ids back as canonical strings.
 */
package de.braretix.chat.model

import java.util.UUID

class DriveDocumentId(override val value: UUID) : UuidId() {
  override val type get() = "DRIVE_DOCUMENT"

  companion object {
    fun fromCanonicalId(canonicalId: String) =
      fromCanonicalId(canonicalId, ::DriveDocumentId)

    fun fromString(canonicalId: String): DriveDocumentId = fromCanonicalId(canonicalId)

    fun driveDocumentIdToJson(id: DriveDocumentId): String = id.toCanonicalId()
  }
}
