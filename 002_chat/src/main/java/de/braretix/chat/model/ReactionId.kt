/*
 * Identifies a reaction by its author's profile and the message it is on, and builds one from the
 * database key.
 */
package de.braretix.chat.model

import de.braretix.chat.persistence.model.DbReactionId

data class ReactionId(val authorId: ProfileId, val chatMessageId: ChatMessageId) {
    companion object {
        fun DbReactionId.toReactionId(): ReactionId = ReactionId(ProfileId.fromCanonicalId(this.profileId),
            ChatMessageId(this.messageId))
    }
}
