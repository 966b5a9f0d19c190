package de.braretix.chat.config

import java.beans.PropertyEditorSupport

/**
 * A [java.beans.PropertyEditor] that converts between a string and an arbitrary value via the given functions.
 *
 * @param fromText Resolves the given string into a value.
 * @param toText Renders the given value into a string.
 */
internal class ConvertingEditor(
  private val fromText: (text: String) -> Any?,
  private val toText: (value: Any?) -> String): PropertyEditorSupport() {

  override fun setAsText(text: String?) {
    // A null text stays null and never reaches fromText, so fromText only ever receives a non-null
    // string.
    value = text?.let(fromText)
  }

  /**
   * Unlike setAsText, toText is called even when no value has been set, so it must accept null.
   */
  override fun getAsText(): String = toText(value)
}
