/*
 * Bundles one batch of changes as lists of updated objects plus sets of deleted ids. Every field
 * defaults to empty, so a caller sets only the kinds of change it carries.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ReactionId

/**
 * Updates carry full objects, while deletions of chats, reactions and pinned messages are given by
 * id alone.
 */
data class Changes(
    val updatedChats: List<Chat> = emptyList(),
    val updatedMessages: List<ChatMessage> = emptyList(),
    val updatedCitedMessages: List<ChatMessage> = emptyList(),
    val updatedReactions: List<ChatMessageReaction> = emptyList(),
    val updatedPinnedMessages: List<PinnedMessageInfo> = emptyList(),
    val updatedProfiles: List<Profile> = emptyList(),
    val updatedUserGroups: List<UserGroup> = emptyList(),
    val updatedChatSettings: List<ChatSettings> = emptyList(),
    val deletedChatIds: Set<ChatId> = emptySet(),
    val deletedReactions: Set<ReactionId> = emptySet(),
    val deletedPinnedMessages: Set<ChatMessageId> = emptySet(),
)
