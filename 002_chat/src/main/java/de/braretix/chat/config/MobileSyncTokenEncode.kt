/*
 * Provides MobileSyncToken.encode as a reusable MobileSyncToken-to-String function object.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

private object MobileSyncTokenEncode : (MobileSyncToken) -> String {
    override fun invoke(token: MobileSyncToken) = token.encode()
}
