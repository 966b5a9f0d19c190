/*
 * Holds one outgoing XMPP message; its type defaults to "normal".
 */
package de.braretix.chat.business.model.xmpp

data class XmppSendMessagePayload(
    val from: String,
    val to: String,
    val subject: String,
    val body: String,
    val type: String = "normal"
) : XmppPayload
