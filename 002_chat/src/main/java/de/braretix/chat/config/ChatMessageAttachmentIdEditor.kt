/*
 * Binds ChatMessageAttachmentId values to text: setAsText parses canonical strings through the
 * injected companion, and getAsText renders the held value back.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [ChatMessageAttachmentId]s in canonical form.
 */
internal class ChatMessageAttachmentIdEditor(private val companion: ChatMessageAttachmentId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // Null text stays null, and the parser is not called.
    value = text?.let(companion::fromCanonicalId)
  }

  override fun getAsText(): String = (value as ChatMessageAttachmentId).toCanonicalId()
}
