/*
 * Adapts a TenantId to its canonical string form as a function.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.TenantId

internal object TenantIdToCanonicalId : Function1<TenantId, String> {
    override fun invoke(tenantId: TenantId): String = tenantId.toCanonicalId()
}
