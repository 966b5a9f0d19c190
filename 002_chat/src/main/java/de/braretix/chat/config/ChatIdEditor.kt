package de.braretix.chat.config

import de.braretix.chat.model.ChatId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [ChatId]s in canonical form.
 */
internal class ChatIdEditor(private val companion: ChatId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null instead of calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value was never set, because the cast of null to ChatId fails.
   */
  override fun getAsText(): String = (value as ChatId).toCanonicalId()
}
