package de.braretix.chat.business.model.xmpp

/**
 * Common interface for XMPP stanzas that can be serialized as XML.
 */
sealed interface XmppStanza {
    /**
     * Returns an XML representation of the stanza.
     */
    fun toXMLString(): String
}
