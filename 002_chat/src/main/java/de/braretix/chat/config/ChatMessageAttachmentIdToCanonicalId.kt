package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

/**
 * Renders the given [ChatMessageAttachmentId] in canonical form.
 */
internal object ChatMessageAttachmentIdToCanonicalId: (ChatMessageAttachmentId) -> String {
  /**
   * Stateless, so a single shared object is enough.
   */
  override fun invoke(id: ChatMessageAttachmentId): String = id.toCanonicalId()
}
