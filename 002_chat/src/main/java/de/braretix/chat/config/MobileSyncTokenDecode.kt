/*
 * Turns MobileSyncToken.decode into a String-to-MobileSyncToken function by delegating invoke to
 * the companion.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

private class MobileSyncTokenDecode(private val receiver: MobileSyncToken.Companion) : (String) -> MobileSyncToken by receiver::decode
