/*
 * Holds the username, domain and password for an XMPP login.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.xmpp.JabberId

data class XmppLoginDto(
    val username: String,
    val domain: String,
    val password: String
) {
    /**
     * The JabberId's node becomes the username.
     */
    constructor(jabberId: JabberId, password: String) : this(jabberId.node, jabberId.domain, password)
}
