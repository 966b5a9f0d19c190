package de.braretix.chat.model

sealed interface SearchId : Id {
    companion object {
        /**
         * Dispatches on the type prefix; anything other than a chat or message id throws
         * IllegalArgumentException.
         */
        fun fromCanonicalId(canonicalId: String): SearchId {
            return if (Id.hasIdType(canonicalId, ChatId.Companion.TYPE)) {
                ChatId.Companion.fromCanonicalId(canonicalId)
            } else if (Id.hasIdType(canonicalId, ChatMessageId.Companion.TYPE)) {
                ChatMessageId.Companion.fromCanonicalId(canonicalId)
            } else {
                throw IllegalArgumentException("$canonicalId is neither a ChatId nor a ChatMessageId")
            }
        }
    }
}
