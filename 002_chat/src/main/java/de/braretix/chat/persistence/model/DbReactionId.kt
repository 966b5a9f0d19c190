/*
 * Composite reaction key pairing a message UUID with a canonical profile id string. Every field
 * has a default, so the class can be built with no arguments.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.io.Serializable
import java.util.UUID

data class DbReactionId(

    var messageId: UUID = UUID.randomUUID(),
    var profileId: String = "PROFILE,-1",

    ) : Serializable {

    constructor(chatMessageId: ChatMessageId, profileId: ProfileId)
            : this(chatMessageId.value, profileId.toCanonicalId())

}
