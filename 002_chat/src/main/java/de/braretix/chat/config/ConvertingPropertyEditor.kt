/*
 * Adapts a pair of text conversion functions to the JavaBeans PropertyEditor contract.
 */
package de.braretix.chat.config

import java.beans.PropertyEditorSupport

private class ConvertingPropertyEditor(
    private val fromText: (String) -> Any?,
    private val toText: (Any?) -> String,
) : PropertyEditorSupport() {

    override fun setAsText(text: String?) {
        // Null text yields a null value without calling fromText.
        value = text?.let(fromText)
    }

    override fun getAsText(): String = toText(value)
}
