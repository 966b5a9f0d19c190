/*
 * Converts a persisted message attachment into its business model through toChatMessageAttachment,
 * which is declared inside DbChatMessageAttachment's companion, hence the with block.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageAttachment

private object FindAttachmentsForChatMapper : (DbChatMessageAttachment) -> ChatMessageAttachment {
    override fun invoke(it: DbChatMessageAttachment): ChatMessageAttachment =
        with(DbChatMessageAttachment) { it.toChatMessageAttachment() }
}
