/*
 * Exposes ChatMessageAttachmentId.toCanonicalId as a stateless singleton function object for
 * wherever an id-to-string function is expected.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

private object ChatMessageAttachmentCanonicalIdFunction : (ChatMessageAttachmentId) -> String {
    override fun invoke(attachmentId: ChatMessageAttachmentId): String = attachmentId.toCanonicalId()
}
