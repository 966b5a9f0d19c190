/*
 * Parses a canonical id string into whichever searchable id it names, a chat or a chat message.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType

sealed interface SearchId : Id {
    companion object {
        /**
         * The chat type is checked first; a string of any other type, such as a profile id, throws
         * IllegalArgumentException.
         */
        fun fromCanonicalId(canonicalId: String): SearchId {
            return if (canonicalId.hasIdType(ChatId.Companion.TYPE)) {
                ChatId.Companion.fromCanonicalId(canonicalId)
            } else if (canonicalId.hasIdType(ChatMessageId.Companion.TYPE)) {
                ChatMessageId.Companion.fromCanonicalId(canonicalId)
            } else {
                throw IllegalArgumentException("$canonicalId is neither a ChatId nor a ChatMessageId")
            }
        }
    }
}
