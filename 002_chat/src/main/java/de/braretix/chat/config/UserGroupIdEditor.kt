package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that renders and parses [UserGroupId]s in canonical form.
 */
internal class UserGroupIdEditor(private val companion: UserGroupId.Companion): PropertyEditorSupport() {
  override fun setAsText(text: String?) {
    // A null text leaves the value null without calling fromCanonicalId.
    value = text?.let(companion::fromCanonicalId)
  }

  /**
   * Throws if the value is null or not a UserGroupId, because of the cast.
   */
  override fun getAsText(): String = (value as UserGroupId).toCanonicalId()
}
