/*
 * Function-typed reference returning a ChatParticipant's id property value.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal val MoveToDeletedIdGetter = ChatParticipant::id
