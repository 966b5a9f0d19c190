/*
 * Maps each chat to its type. The when has no else branch, so these two branches must cover every
 * Chat subtype for it to compile.
 */
package de.braretix.chat.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat

enum class ChatType {
    ONE_ON_ONE, MULTI_USER_CHAT;

    companion object {
        fun Chat.getType(): ChatType = when (this) {
            is MultiUserChat -> MULTI_USER_CHAT
            is OneOnOneChat -> ONE_ON_ONE
        }
    }
}
