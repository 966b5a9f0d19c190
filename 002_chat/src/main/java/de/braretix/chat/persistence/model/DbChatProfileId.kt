package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.io.Serializable
import java.util.UUID

/**
 * Composite key of the per chat and profile tables (read dates, chat settings). The defaults give
 * the no-argument constructor JPA needs for an id class; profileId holds a canonical profile id.
 */
data class DbChatProfileId(
    var chatId: UUID = UUID.randomUUID(),
    var profileId: String = "",
) : Serializable {
    /**
     * Profile ids are stored in canonical form, so the same profile always gives an equal key.
     */
    constructor(chatId: ChatId, profileId: ProfileId) : this(chatId.value, profileId.toCanonicalId())
}
