package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [ProfileId]s in canonical form.
 */
internal class ProfileIdEditor(private val companion: ProfileId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null without calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a ProfileId, because of the cast.
   */
  override fun getAsText(): String = (value as ProfileId).toCanonicalId()
}
