/*
 * Reference to ChatParticipant's content getter, passed where functions are expected.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal val ParticipantChangesContentGetter = ChatParticipant::content
