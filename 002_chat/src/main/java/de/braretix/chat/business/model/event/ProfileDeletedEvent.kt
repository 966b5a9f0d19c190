package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

/**
 * Used to remove associations and messages of a deleted user.
 * Should only be published when the profile with this id has been deleted with
 * the mindset to delete all profile-data but release the profileId
 * Otherwise the profile must not be removed from chats and no associations
 * can be deleted.
 */
class ProfileDeletedEvent(
    source: Any,
    /**
     * The ID of the deleted profile.
     */
    val profileId: ProfileId
) : ApplicationEvent(source)
