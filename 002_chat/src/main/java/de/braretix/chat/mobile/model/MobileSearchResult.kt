/*
 * Common shape of a search hit: its kind and an untyped payload.
 */
package de.braretix.chat.mobile.model

sealed interface MobileSearchResult {
    val type: MobileSearchItemType
    val item: Any
}
