/*
 * Provides ChatMessageId.toCanonicalId as a reusable ChatMessageId-to-String function object.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

private object ChatMessageIdToCanonicalId : (ChatMessageId) -> String {
    override fun invoke(id: ChatMessageId) = id.toCanonicalId()
}
