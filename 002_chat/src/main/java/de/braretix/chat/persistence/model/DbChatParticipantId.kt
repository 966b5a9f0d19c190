/*
 * This is the composite key class that DbChatParticipant names in @IdClass. Its fields match the
 * entity's two @Id fields, and the defaults give it a no-arg constructor.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatParticipantId
import java.io.Serializable
import java.util.UUID

data class DbChatParticipantId(
    var chatId: UUID = UUID.randomUUID(),
    var participantId: String = ""
) : Serializable {
    companion object {
        fun ChatParticipantId.toDbChatParticipantId() = DbChatParticipantId(chatId = chatId.value, participantId = participantId.toCanonicalId())
    }
}
