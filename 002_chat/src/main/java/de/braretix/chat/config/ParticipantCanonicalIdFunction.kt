/*
 * Singleton function that maps a ParticipantId to its canonical id string.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

private object ParticipantCanonicalIdFunction : (ParticipantId) -> String {
    override fun invoke(participantId: ParticipantId): String = participantId.toCanonicalId()
}
