/*
 * Builds the pubsub IQ set request that deletes a node, with the node name attribute-escaped and a
 * random UUID as the default id.
 */
package de.braretix.chat.business.model.xmpp

import com.google.common.xml.XmlEscapers
import java.util.UUID

data class DeleteNodeStanza(
    val nodeName: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza {

    override fun toXMLString(): String {
        return buildString {
            append("<iq type='set' id='$stanzaId'>")
            append("<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>") // Note: Owner namespace!
            append("<delete node='${XmlEscapers.xmlAttributeEscaper().escape(nodeName)}'/>")
            append("</pubsub>")
            append("</iq>")
        }
    }
}
