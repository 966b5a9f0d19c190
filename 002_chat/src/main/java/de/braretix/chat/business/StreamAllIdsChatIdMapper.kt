/*
 * Converts a raw UUID into a ChatId value when invoked as a function.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ChatId
import java.util.UUID

private object StreamAllIdsChatIdMapper : (UUID) -> ChatId {
    override fun invoke(uuid: UUID): ChatId = ChatId(uuid)
}
