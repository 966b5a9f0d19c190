package de.braretix.chat.business.model.xmpp

import com.fasterxml.jackson.annotation.JsonValue

/**
 * The connected_users command takes no arguments, so its body is the empty JSON object.
 */
object XmppConnectedUsersPayload : XmppPayload {
    @JsonValue
    fun toJson(): Map<String, Any> = emptyMap()
}
