package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

/**
 * Renders the given [ParticipantId] in canonical form.
 */
internal object ParticipantIdToCanonicalId: (ParticipantId) -> String {
  /**
   * Stateless, so a single shared object is enough.
   */
  override fun invoke(id: ParticipantId): String = id.toCanonicalId()
}
