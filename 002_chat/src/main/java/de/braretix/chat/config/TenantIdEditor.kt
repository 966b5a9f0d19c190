package de.braretix.chat.config

import de.braretix.chat.model.TenantId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [TenantId]s in canonical form.
 */
internal class TenantIdEditor(private val companion: TenantId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null without calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a TenantId, because of the cast.
   */
  override fun getAsText(): String = (value as TenantId).toCanonicalId()
}
