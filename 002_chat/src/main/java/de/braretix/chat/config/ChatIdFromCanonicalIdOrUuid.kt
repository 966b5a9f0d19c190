/*
 * Turns ChatId.fromCanonicalIdOrUuid into a String-to-ChatId function by delegating invoke to it.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId

private class ChatIdFromCanonicalIdOrUuid(private val receiver: ChatId.Companion) : (String) -> ChatId by receiver::fromCanonicalIdOrUuid
