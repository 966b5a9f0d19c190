/*
 * Two kinds of mobile search hit, mapped one-to-one onto PeopleItemType, where USER becomes
 * PROFILE and USER_GROUP keeps its name.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.PeopleItemType

enum class MobileSearchItemType {
    USER,
    USER_GROUP;

    companion object {
        fun MobileSearchItemType.toPeopleItemType(): PeopleItemType =
            when (this) {
                USER -> PeopleItemType.PROFILE
                USER_GROUP -> PeopleItemType.USER_GROUP
            }
    }
}
