/*
 * Bundles a batch of changes with the sync token that follows it.
 */
package de.braretix.chat.mobile.model

data class MobileChangeList(val items: List<MobileChange>, val nextToken: MobileSyncToken)
