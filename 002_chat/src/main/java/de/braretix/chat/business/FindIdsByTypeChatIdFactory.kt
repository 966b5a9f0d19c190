/*
 * Function reference that builds a ChatId from a raw UUID.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ChatId
import java.util.UUID

internal val FindIdsByTypeChatIdFactory: (UUID) -> ChatId = ::ChatId
