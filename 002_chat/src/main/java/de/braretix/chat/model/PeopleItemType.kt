/*
 * Enumerates two item kinds: PROFILE and USER_GROUP.
 */
package de.braretix.chat.model

enum class PeopleItemType {
    PROFILE,
    USER_GROUP,
}
