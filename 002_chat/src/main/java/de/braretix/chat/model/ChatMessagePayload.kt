/*
 * Defines the payloads that chat messages can carry, one sealed subtype per kind of chat event.
 * Jackson writes and reads them polymorphically, storing a type name beside the fields and mapping
 * that name back to the subtype listed below. Because the interface is sealed, a `when` over a
 * payload can cover every subtype without an else branch.
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Each registered name must match its subtype, and a new subtype needs an entry here too, or
 * Jackson cannot resolve its name when reading.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
  JsonSubTypes.Type(value = ChatMessagePayload.AddedToChat::class, name = "AddedToChat"),
  JsonSubTypes.Type(value = ChatMessagePayload.RemovedFromChat::class, name = "RemovedFromChat"),
  JsonSubTypes.Type(value = ChatMessagePayload.ChatCreated::class, name = "ChatCreated"),
  JsonSubTypes.Type(value = ChatMessagePayload.ChatTitleChanged::class, name = "ChatTitleChanged"),
  JsonSubTypes.Type(value = ChatMessagePayload.ChatIconChanged::class, name = "ChatIconChanged"),
  JsonSubTypes.Type(value = ChatMessagePayload.MessagePinned::class, name = "MessagePinned"),
  JsonSubTypes.Type(value = ChatMessagePayload.PersonDeleted::class, name = "PersonDeleted"),
  JsonSubTypes.Type(value = ChatMessagePayload.UserGroupDeleted::class, name = "UserGroupDeleted")
)
sealed interface ChatMessagePayload {
  data class AddedToChat(
    val participants: Set<ParticipantId>
  ) : ChatMessagePayload

  data class RemovedFromChat(
    val participants: Set<ParticipantId>,
    val removedProfileIdsStayingInUserGroups: Set<ProfileId>
  ) : ChatMessagePayload

  data class ChatCreated(
    val title: String
  ) : ChatMessagePayload

  data class ChatTitleChanged(
    val oldTitle: String,
    val newTitle: String
  ) : ChatMessagePayload

  /**
   * Carries no fields, so the type name alone identifies this event.
   */
  data object ChatIconChanged : ChatMessagePayload

  data class MessagePinned(val messageId: ChatMessageId) : ChatMessagePayload

  /**
   * A person has been deleted.
   */
  data class PersonDeleted(val profileId: ProfileId) : ChatMessagePayload

  /**
   * A user group has been deleted.
   */
  data class UserGroupDeleted(val userGroupId: UserGroupId) : ChatMessagePayload
}
