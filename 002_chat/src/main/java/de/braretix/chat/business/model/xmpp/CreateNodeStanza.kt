/*
 * Builds the pubsub IQ set request that creates a node and submits its configuration form in the
 * same stanza. The node name is escaped and the request id defaults to a random UUID.
 */
package de.braretix.chat.business.model.xmpp

import com.google.common.xml.XmlEscapers
import java.util.UUID

data class CreateNodeStanza(
    val nodeName: String,
    val stanzaId: UUID = UUID.randomUUID()
) : XmppStanza {

    override fun toXMLString(): String {
        return buildString {
            append("<iq type='set' id='$stanzaId'>")
            append("<pubsub xmlns='http://jabber.org/protocol/pubsub'>")
            // Attribute escaping stops a quote or angle bracket in the node name from ending the
            // single-quoted attribute early.
            append("<create node='${XmlEscapers.xmlAttributeEscaper().escape(nodeName)}'/>")
            append("<configure>")
            append("<x xmlns='jabber:x:data' type='submit'>")
            append("<field var='FORM_TYPE' type='hidden'>")
            append("<value>http://jabber.org/protocol/pubsub#node_config</value>")
            append("</field>")
            // With these fields, subscriptions need owner approval, only publishers may publish,
            // delivery depends on presence, items are not stored and no last item is sent.
            append("<field var='pubsub#access_model'><value>authorize</value></field>")
            append("<field var='pubsub#publish_model'><value>publishers</value></field>")
            append("<field var='pubsub#presence_based_delivery'><value>true</value></field>")
            append("<field var='pubsub#notify_retract'><value>false</value></field>")
            append("<field var='pubsub#persist_items'><value>false</value></field>")
            append("<field var='pubsub#send_last_published_item'><value>never</value></field>")
            append("</x>")
            append("</configure>")
            append("</pubsub>")
            append("</iq>")
        }
    }
}
