package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [DriveDocumentVersionId]s in canonical form.
 */
internal class DriveDocumentVersionIdEditor(private val companion: DriveDocumentVersionId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null; fromCanonicalId is only called on non-null strings.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a DriveDocumentVersionId, because the cast fails.
   */
  override fun getAsText(): String = (value as DriveDocumentVersionId).toCanonicalId()
}
