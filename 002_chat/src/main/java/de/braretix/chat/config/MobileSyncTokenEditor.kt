package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [MobileSyncToken]s in encoded form.
 */
internal class MobileSyncTokenEditor(private val companion: MobileSyncToken.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null; decode is only called on non-null strings.
    value = text?.let(companion::decode)
  }

  /**
   * Throws if the value is null or not a MobileSyncToken, because of the cast.
   */
  override fun getAsText(): String = (value as MobileSyncToken).encode()
}
