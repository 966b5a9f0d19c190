/*
 * Defines the chat event payloads that Jackson reads and writes polymorphically. With Id.NAME and
 * no property given, the JSON carries the registered type name under Jackson's default "@type"
 * property, and that name picks one of the six data classes. Each data class holds only the fields
 * of its own event, and the sealed interface lets a when over the payloads be exhaustive.
 */
package de.braretix.chat.migration.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A name missing from this list fails deserialisation under Jackson's default settings, so a new
 * payload needs both a data class and a matching Type entry.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
    Type(value = ChatMessagePayload.AddedToChat::class, name = "AddedToChat"),
    Type(value = ChatMessagePayload.RemovedFromChat::class, name = "RemovedFromChat"),
    Type(value = ChatMessagePayload.ChatCreated::class, name = "ChatCreated"),
    Type(value = ChatMessagePayload.ChatTitleChanged::class, name = "ChatTitleChanged"),
    Type(value = ChatMessagePayload.PersonDeleted::class, name = "PersonDeleted"),
    Type(value = ChatMessagePayload.UserGroupDeleted::class, name = "UserGroupDeleted")
)
sealed interface ChatMessagePayload {
    data class AddedToChat(
        val participants: Set<String>
    ) : ChatMessagePayload

    data class RemovedFromChat(
        val participants: Set<String>,
        val removedProfileIdsStayingInUserGroups: Set<String>
    ) : ChatMessagePayload

    data class ChatCreated(
        val title: String
    ) : ChatMessagePayload

    data class ChatTitleChanged(
        val oldTitle: String,
        val newTitle: String
    ) : ChatMessagePayload

    data class PersonDeleted(
        val profileId: String
    ) : ChatMessagePayload

    data class UserGroupDeleted(
        val userGroupId: String
    ) : ChatMessagePayload
}
