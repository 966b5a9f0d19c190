package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [ParticipantId]s in canonical form.
 */
internal class ParticipantIdEditor(private val companion: ParticipantId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null without calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a ParticipantId, because of the cast.
   */
  override fun getAsText(): String = (value as ParticipantId).toCanonicalId()
}
