/*
 * Turns a persisted DbChat into a business Chat by calling toChat inside the DbChat companion
 * scope.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.persistence.model.DbChat

private object FindByTenantIdAndParticipantIdsMapper : (DbChat) -> Chat {
    override fun invoke(it: DbChat): Chat = with(DbChat) { it.toChat() }
}
