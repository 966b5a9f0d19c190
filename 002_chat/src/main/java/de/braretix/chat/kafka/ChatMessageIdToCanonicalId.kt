/*
 * Adapts a ChatMessageId to its canonical string, usable wherever a plain function is expected.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.ChatMessageId

internal object ChatMessageIdToCanonicalId : Function1<ChatMessageId, String> {
    override fun invoke(chatMessageId: ChatMessageId): String = chatMessageId.toCanonicalId()
}
