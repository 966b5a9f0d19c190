/*
 * Builds the pubsub IQ set request that publishes one item, with the payload as text inside a
 * payload element.
 */
package de.braretix.chat.business.model.xmpp

import com.google.common.xml.XmlEscapers
import java.util.UUID

data class PublishItemStanza(
    val nodeName: String,
    val payload: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza {

    override fun toXMLString(): String {
        return buildString {
            append("<iq type='set' id='$stanzaId'>")
            append("<pubsub xmlns='http://jabber.org/protocol/pubsub'>")
            append("<publish node='${XmlEscapers.xmlAttributeEscaper().escape(nodeName)}'>")
            append("<item>")
            append("<payload>")
            // Content escaping turns markup into text, so '<b>' is sent as '&lt;b&gt;', not as a
            // child element.
            append(XmlEscapers.xmlContentEscaper().escape(payload))
            append("</payload>")
            append("</item>")
            append("</publish>")
            append("</pubsub>")
            append("</iq>")
        }
    }
}
