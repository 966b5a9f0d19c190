/*
 * Converts a business chat into one of two mobile chat types.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat

enum class MobileChatType {
    ONE_ON_ONE,
    MULTI_USER_CHAT;

    companion object {
        fun Chat.toMobileChatType(): MobileChatType =
            when (this) {
                is OneOnOneChat -> ONE_ON_ONE
                is MultiUserChat -> MULTI_USER_CHAT
            }
    }
}
