/*
 * Function reference turning a raw UUID into a ChatId value.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ChatId
import java.util.UUID

internal val StreamAllIdsChatIdFactory: (UUID) -> ChatId = ::ChatId
