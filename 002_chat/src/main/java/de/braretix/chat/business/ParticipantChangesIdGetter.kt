/*
 * Reference to ChatParticipant's id getter, passed where functions are expected.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal val ParticipantChangesIdGetter = ChatParticipant::id
