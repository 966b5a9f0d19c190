/*
 * Turns ChatMessageId.fromCanonicalIdOrUuid into a String-to-ChatMessageId function by delegating
 * invoke to the bound companion method.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

private class ChatMessageIdFromCanonicalIdOrUuid(
    private val receiver: ChatMessageId.Companion,
) : (String) -> ChatMessageId by receiver::fromCanonicalIdOrUuid
