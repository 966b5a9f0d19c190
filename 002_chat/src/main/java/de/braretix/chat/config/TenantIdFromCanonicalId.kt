package de.braretix.chat.config

import de.braretix.chat.model.TenantId

/**
 * Parses a [TenantId] from its canonical form.
 */
internal class TenantIdFromCanonicalId(private val companion: TenantId.Companion): (String) -> TenantId {
  /**
   * Parse failures come from fromCanonicalId and pass through unchanged.
   */
  override fun invoke(id: String): TenantId = companion.fromCanonicalId(id)
}
