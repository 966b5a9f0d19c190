/*
 * Function object that wraps each raw UUID it receives in a ChatId.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ChatId
import java.util.UUID

private object FindIdsByTypeChatIdMapper : (UUID) -> ChatId {
    override fun invoke(uuid: UUID): ChatId = ChatId(uuid)
}
