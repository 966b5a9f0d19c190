/*
 * Wraps a MobileUserGroup as a search result whose type is always USER_GROUP.
 */
package de.braretix.chat.mobile.model

data class MobileUserGroupSearchResult(
    override val item: MobileUserGroup,
) : MobileSearchResult {

    override val type: MobileSearchItemType
        get() = MobileSearchItemType.USER_GROUP
}
