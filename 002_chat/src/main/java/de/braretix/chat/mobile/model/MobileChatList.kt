/*
 * Holds chats alongside sets of users and user groups.
 */
package de.braretix.chat.mobile.model

/**
 * Items keep their order; the sets hold each equal value once.
 */
data class MobileChatList(
    val items: List<MobileChat>,
    val participants: Set<MobileUser>,
    val userGroups: Set<MobileUserGroup>,
)
