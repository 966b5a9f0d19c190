/*
 * Pairs a chat with one participant; equality compares both; Serializable.
 */
package de.braretix.chat.model

import java.io.Serializable

data class ChatParticipantId(
  val chatId: ChatId,
  val participantId: ParticipantId
) : Serializable
