/*
 * Holds per-chat permission flags for what a user may do, plus a preset used for one-on-one chats.
 */
package de.braretix.chat.application.model

/**
 * Data class which represents the set of allowed actions.
 */
data class AllowedActions(
    val editParticipants: Boolean,
    val editParticipantsNoManager: Boolean,
    val editTitle: Boolean,
    val editIcon: Boolean,
    val deleteChat: Boolean,
    val postMessage: Boolean,
    val pinMessage: Boolean,
) {
    companion object {
        /**
         * Preset for one-on-one chats: only deleting the chat and posting messages are allowed,
         * and every edit and pin flag is off.
         */
        val DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS = AllowedActions(
            editParticipants = false,
            editParticipantsNoManager = false,
            editTitle = false,
            editIcon = false,
            deleteChat = true,
            postMessage = true,
            pinMessage = false,
        )
    }
}
