package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [DriveDocumentId]s in canonical form.
 */
internal class DriveDocumentIdEditor(private val companion: DriveDocumentId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null without calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a DriveDocumentId, because of the cast.
   */
  override fun getAsText(): String = (value as DriveDocumentId).toCanonicalId()
}
