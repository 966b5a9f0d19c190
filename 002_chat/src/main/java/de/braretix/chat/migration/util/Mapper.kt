/*
 * Translates columns of old-format chat message rows into the new format: push protocol to
 * platform name, message type, message text and JSON payload. Each mapper switches on exact,
 * case-sensitive strings and throws IllegalArgumentException for an unknown value. Payload
 * conversion parses the old JSON into an OldChatMessagePayload subtype, converts it, and writes it
 * back as JSON.
 */
package de.braretix.chat.migration.util

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.migration.model.ChatMessagePayload
import de.braretix.chat.migration.model.OldChatMessagePayload
import de.braretix.chat.model.ProfileId
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Maps a push protocol to its platform, e.g. "FCM" gives "ANDROID", while "fcm" throws.
 */
fun mobilePlatformMapper(input: String): String {
    return when (input) {
        "FCM" -> "ANDROID"
        "APNS" -> "IOS"
        else -> throw IllegalArgumentException("Mapping for protocol $input does not exist.")
    }
}

/**
 * All event types collapse into SYSTEM_MESSAGE, and attachment messages become USER_MESSAGE just
 * like plain chat messages.
 */
fun messageTypeMapper(input: String): String {
    return when (input) {
        "CHAT_MESSAGE" -> "USER_MESSAGE"
        "REMOVED_FROM_CONVERSATION" -> "SYSTEM_MESSAGE"
        "CONVERSATION_TITLE_CHANGED" -> "SYSTEM_MESSAGE"
        "ATTACHMENT_CHAT_MESSAGE" -> "USER_MESSAGE"
        "LEFT_CONVERSATION" -> "SYSTEM_MESSAGE"
        "ADDED_TO_CONVERSATION" -> "SYSTEM_MESSAGE"
        "USER_GROUP_DELETED" -> "SYSTEM_MESSAGE"
        "CONVERSATION_CREATED" -> "SYSTEM_MESSAGE"
        "PERSON_DELETED" -> "SYSTEM_MESSAGE"
        "DELETED_CHAT_MESSAGE" -> "DELETED_MESSAGE"
        else -> throw IllegalArgumentException("Message type $input does not exist.")
    }
}

/**
 * Only plain chat messages keep their text, which may itself be null; every other known type
 * yields null.
 */
fun messageMapper(type: String, message: String?): String? {
    return when (type) {
        "CHAT_MESSAGE" -> message
        "REMOVED_FROM_CONVERSATION" -> null
        "CONVERSATION_TITLE_CHANGED" -> null
        "ATTACHMENT_CHAT_MESSAGE" -> null
        "LEFT_CONVERSATION" -> null
        "ADDED_TO_CONVERSATION" -> null
        "USER_GROUP_DELETED" -> null
        "CONVERSATION_CREATED" -> null
        "PERSON_DELETED" -> null
        "DELETED_CHAT_MESSAGE" -> null
        else -> throw IllegalArgumentException("Message type $type does not exist.")
    }
}

/**
 * For event types the old message string holds the old payload JSON, and checkNotNull throws
 * IllegalStateException if it is missing. USER_GROUP_DELETED and PERSON_DELETED ignore message and
 * build fixed payloads. The group id uses a fresh random UUID on each call, so rerunning gives
 * different ids. Only LEFT_CONVERSATION receives author.
 */
fun payloadMapper(objectMapper: ObjectMapper, type: String, message: String?, author: Long) : String? {
    return when (type) {
        "CHAT_MESSAGE" -> null
        "REMOVED_FROM_CONVERSATION" -> objectMapper.toNewPayload(checkNotNull(message), OldChatMessagePayload.RemovedFromConversation::class)
        "CONVERSATION_TITLE_CHANGED" -> objectMapper.toNewPayload(checkNotNull(message), OldChatMessagePayload.ConversationTitleChanged::class)
        "ATTACHMENT_CHAT_MESSAGE" -> null
        "LEFT_CONVERSATION" -> objectMapper.toNewPayload(checkNotNull(message), OldChatMessagePayload.SenderLeftChat::class, author)
        "ADDED_TO_CONVERSATION" -> objectMapper.toNewPayload(checkNotNull(message), OldChatMessagePayload.AddedToConversation::class)
        "USER_GROUP_DELETED" -> objectMapper.writeValueAsString(ChatMessagePayload.UserGroupDeleted("USER_GROUP,${UUID.randomUUID()}"))
        "CONVERSATION_CREATED" -> objectMapper.toNewPayload(checkNotNull(message), OldChatMessagePayload.ConversationCreated::class)
        "PERSON_DELETED" -> objectMapper.writeValueAsString(ChatMessagePayload.PersonDeleted(ProfileId.DELETED_USER.toCanonicalId()))
        "DELETED_CHAT_MESSAGE" -> null
        else -> throw IllegalArgumentException("Message type $type does not exist.")
    }
}

/**
 * Reads message as the given subtype and applies its toNewPayload with author, which is null
 * unless passed. It then serializes the result with the same mapper.
 */
private fun <T : OldChatMessagePayload> ObjectMapper.toNewPayload(message: String, clazz: KClass<T>, author: Long? = null) : String =
    this.writeValueAsString(this.readValue(message, clazz.java).toNewPayload(author))
