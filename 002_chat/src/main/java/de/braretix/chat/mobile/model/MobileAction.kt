/*
 * Chat actions in the mobile model, with an extension that maps AllowedActions flags onto them.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.application.model.AllowedActions

/** @see AllowedActions */
enum class MobileAction {
    EDIT_PARTICIPANTS,
    EDIT_PARTICIPANTS_NO_MANAGER,
    EDIT_TITLE,
    EDIT_ICON,
    DELETE_CHAT,
    POST_MESSAGE,
    PIN_MESSAGE,
    ;

    companion object {
        /**
         * Each true flag adds its constant, so all-false flags give an empty set. For example,
         * only editTitle and postMessage set gives {EDIT_TITLE, POST_MESSAGE}.
         */
        fun AllowedActions.toMobileActions() = buildSet {
            if (editParticipants) add(EDIT_PARTICIPANTS)
            if (editParticipantsNoManager) add(EDIT_PARTICIPANTS_NO_MANAGER)
            if (editTitle) add(EDIT_TITLE)
            if (editIcon) add(EDIT_ICON)
            if (deleteChat) add(DELETE_CHAT)
            if (postMessage) add(POST_MESSAGE)
            if (pinMessage) add(PIN_MESSAGE)
        }
    }
}
