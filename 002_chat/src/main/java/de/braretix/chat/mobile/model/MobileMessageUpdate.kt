/*
 * Jackson deduces which update subtype to build from the fields present in the JSON.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonTypeInfo

import de.braretix.chat.model.ChatMessageId

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
sealed interface MobileMessageUpdate {
    val id: ChatMessageId
}
