/*
 * Pairs a ready-made stanza string with its sender and recipient.
 */
package de.braretix.chat.business.model.xmpp

data class XmppSendStanzaPayload(
    val from: String,
    val to: String,
    val stanza: String
) : XmppPayload
