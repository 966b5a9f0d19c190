/*
 * Groups chat messages with their cited messages, reactions, chat and a duplicate-free author set.
 */
package de.braretix.chat.mobile.model

data class MobileChatMessageList(
    val items: List<MobileChatMessage>,
    val citedMessages: List<MobileChatMessage>,
    val reactions: List<MobileMessageReaction>,
    val chat: MobileChat,
    val authors: Set<MobileUser>,
)
