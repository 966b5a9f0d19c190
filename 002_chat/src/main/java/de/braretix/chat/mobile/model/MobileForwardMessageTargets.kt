/*
 * Holds the chats a message is forwarded to; duplicate ids collapse.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatId

data class MobileForwardMessageTargets(
    val chatIds: Set<ChatId>,
)
