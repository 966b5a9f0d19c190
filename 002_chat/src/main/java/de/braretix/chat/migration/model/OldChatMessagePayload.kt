package de.braretix.chat.migration.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import de.braretix.chat.util.mapToSet

sealed interface OldChatMessagePayload {
    /**
     * Only SenderLeftChat reads author; other payloads ignore it.
     */
    fun toNewPayload(author: Long? = null): ChatMessagePayload

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class ConversationCreated(
        val title: String?,
    ) : OldChatMessagePayload {
        /**
         * A missing title becomes the empty string.
         */
        override fun toNewPayload(author: Long?) = ChatMessagePayload.ChatCreated(
            title ?: "",
        )
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class ConversationTitleChanged(
        val old_title: String,
        val new_title: String,
    ) : OldChatMessagePayload {
        override fun toNewPayload(author: Long?) =
            ChatMessagePayload.ChatTitleChanged(old_title, new_title)
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class AddedToConversation(
        val affected_list: Set<Profile>,
        val affected_user_groups: Set<String>?,
    ) : OldChatMessagePayload {
        override fun toNewPayload(author: Long?) =
            ChatMessagePayload.AddedToChat(
                affected_list.map(Profile::toNewProfile).toSet() +
                        (affected_user_groups ?: setOf()),
            )
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class RemovedFromConversation(
        val affected_list: Set<Profile>,
        val affected_user_groups: Set<String>?,
        val removed_person_ids_staying_in_user_groups: Set<Profile>?,
    ) : OldChatMessagePayload {
        override fun toNewPayload(author: Long?) =
            ChatMessagePayload.RemovedFromChat(
                affected_list.map(Profile::toNewProfile).toSet() +
                        (affected_user_groups ?: setOf()),
                (removed_person_ids_staying_in_user_groups ?: setOf())
                    .mapToSet(Profile::toNewProfile),
            )
    }

    data class SenderLeftChat(
        val sender_is_staying_in_user_group: Boolean?
    ) : OldChatMessagePayload {
        /**
         * author must be non-null here or checkNotNull throws IllegalStateException, since this
         * payload carries no profile of its own. The sender is the removed participant, and is the
         * only entry of the second set when the flag is true, which marks a sender staying in a user
         * group; otherwise that set is empty.
         */
        override fun toNewPayload(author: Long?) =
            ChatMessagePayload.RemovedFromChat(
                setOf(Profile(checkNotNull(author)).toNewProfile()),
                if (sender_is_staying_in_user_group == true) {
                    setOf(Profile(author).toNewProfile())
                } else {
                    setOf()
                },
            )
    }

    data class Profile(val id: Long) {
        fun toNewProfile() = "PROFILE,$id"
    }

}
