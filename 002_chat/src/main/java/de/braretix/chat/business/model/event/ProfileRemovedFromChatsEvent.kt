package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

/**
 * Published when a profile leaves chats. Listeners rely on recipientIds rather than the chats the
 * profile is still in.
 */
class ProfileRemovedFromChatsEvent(
    source: Any,
    /**
     * The ID of the removed profile.
     */
    val profileId: ProfileId,

    /**
     * The ProfileIds that should be informed about the removed profile.
     * The set should contain all profiles who shared a chat with the removed profile
     * at any given time
     */
    val recipientIds: Set<ProfileId>,
) : ApplicationEvent(source)
