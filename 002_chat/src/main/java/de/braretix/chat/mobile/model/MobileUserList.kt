/*
 * Wraps a list of MobileUser values in an items field.
 */
package de.braretix.chat.mobile.model

data class MobileUserList(
    val items: List<MobileUser>,
)
