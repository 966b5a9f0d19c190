/*
 * Singleton function that renders a JabberId through its own toString.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

private object JabberIdToStringFunction : (JabberId) -> String {
    override fun invoke(jabberId: JabberId): String = jabberId.toString()
}
