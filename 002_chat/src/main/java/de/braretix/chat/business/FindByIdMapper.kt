/*
 * Maps a persisted DbChat to a business Chat via the companion-scoped toChat extension.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.persistence.model.DbChat

private object FindByIdMapper : (DbChat) -> Chat {
    override fun invoke(it: DbChat): Chat = with(DbChat) { it.toChat() }
}
