package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [ChatMessageId]s in canonical form.
 */
internal class ChatMessageIdEditor(private val companion: ChatMessageId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null without calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a ChatMessageId, because of the cast.
   */
  override fun getAsText(): String = (value as ChatMessageId).toCanonicalId()
}
