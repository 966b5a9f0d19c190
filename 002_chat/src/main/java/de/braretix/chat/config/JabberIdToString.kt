package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

/**
 * Renders the given [JabberId] as a string.
 */
internal object JabberIdToString: (JabberId) -> String {
  /**
   * Relies on JabberId's toString for the string form.
   */
  override fun invoke(id: JabberId): String = id.toString()
}
