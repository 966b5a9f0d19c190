/*
 * Provides ChatId.toCanonicalId as a reusable ChatId-to-String function object.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId

private object ChatIdToCanonicalId : (ChatId) -> String {
    override fun invoke(id: ChatId) = id.toCanonicalId()
}
