/*
 * Pairs a chat with a profile; data-class equality compares both.
 */
package de.braretix.chat.model

data class ChatProfileId(val chatId: ChatId, val profileId: ProfileId)
