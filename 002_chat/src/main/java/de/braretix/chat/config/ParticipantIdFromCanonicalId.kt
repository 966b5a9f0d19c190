/*
 * Turns ParticipantId.fromCanonicalId into a String-to-ParticipantId function by delegating invoke
 * to the companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

private class ParticipantIdFromCanonicalId(private val receiver: ParticipantId.Companion) : (String) -> ParticipantId by receiver::fromCanonicalId
