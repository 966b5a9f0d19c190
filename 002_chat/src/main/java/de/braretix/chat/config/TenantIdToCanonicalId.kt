/*
 * Provides TenantId.toCanonicalId as a reusable TenantId-to-String function object.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId

private object TenantIdToCanonicalId : (TenantId) -> String {
    override fun invoke(id: TenantId): String = id.toCanonicalId()
}
