/*
 * Wraps a MobileUser as a search result whose type is always USER.
 */
package de.braretix.chat.mobile.model

data class MobileUserSearchResult(
    override val item: MobileUser,
) : MobileSearchResult {

    override val type: MobileSearchItemType
        get() = MobileSearchItemType.USER
}
