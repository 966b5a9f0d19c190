package de.braretix.chat.business.model.xmpp

/**
 * Body of a call to the ejabberd REST API; each kind has its own command.
 */
sealed interface XmppPayload
