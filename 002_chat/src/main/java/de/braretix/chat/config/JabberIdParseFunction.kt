/*
 * Parses text into a JabberId by delegating to the companion given at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

private class JabberIdParseFunction(
    private val companion: JabberId.Companion,
) : (String) -> JabberId {
    override fun invoke(text: String): JabberId = companion.parse(text)
}
