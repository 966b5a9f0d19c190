/*
 * Function-typed reference returning a ChatParticipant's content property value.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal val MoveToDeletedContentGetter = ChatParticipant::content
