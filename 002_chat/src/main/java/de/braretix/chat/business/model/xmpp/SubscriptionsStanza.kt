package de.braretix.chat.business.model.xmpp

import com.google.common.xml.XmlEscapers
import java.util.UUID

/**
 * Owner request that sets the subscriptions of several JIDs on one node at once (XEP-0060 8.8.2).
 */
data class SubscriptionsStanza(
    val nodeName: String,
    val subscriptions: List<Subscription>,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza {

    /**
     * An empty subscriptions list still yields a well-formed request with an empty subscriptions
     * element.
     */
    override fun toXMLString(): String {
        val attributeEscaper = XmlEscapers.xmlAttributeEscaper()
        return buildString {
            // The id is a UUID and needs no escaping. A new one is made per instance unless given,
            // so the reply to this iq can be matched to it.
            append("<iq type='set' id='$stanzaId'>")
            // Managing subscriptions lives in the pubsub owner namespace, like node deletion.
            append("<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>")
            // Node names and JIDs are escaped because they sit inside single-quoted attributes;
            // the escaper handles both quote kinds as well as "<" and "&".
            append("<subscriptions node='${attributeEscaper.escape(nodeName)}'>")
            for (subscription in subscriptions) {
                append("<subscription jid='${attributeEscaper.escape(subscription.jabberId.toString())}'")
                append(" subscription='${subscription.state.xmlValue}'/>")
            }
            append("</subscriptions>")
            append("</pubsub>")
            append("</iq>")
        }
    }
}
