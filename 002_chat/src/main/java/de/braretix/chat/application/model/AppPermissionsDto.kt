/*
 * Carries app-wide flags for creating chats and a message-edit time limit.
 */
package de.braretix.chat.application.model

data class AppPermissionsDto(
    val createOneOnOneChat: Boolean,
    val createMultiUserChat: Boolean,
    val editChatMessagesForMaximumSeconds: Long,
)
