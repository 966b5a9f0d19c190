package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

/**
 * Parses a [JabberId] from a string.
 */
internal class JabberIdParse(private val companion: JabberId.Companion): (String) -> JabberId {
  /**
   * Parse failures from parse pass through unchanged.
   */
  override fun invoke(id: String): JabberId = companion.parse(id)
}
