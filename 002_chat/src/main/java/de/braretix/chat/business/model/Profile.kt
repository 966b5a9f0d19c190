package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import java.time.Instant

/**
 * Basic information about an application user.
 * @property id user identifier.
 * @property email optional email address.
 * @property fullName full display name.
 * @property profileUrl optional profile URL.
 * @property imageUrl profile picture URL, [DEFAULT_AVATAR] if not given.
 */
data class Profile(
    val id: ProfileId,
    val email: String?,
    val fullName: String,
    val firstName: String,
    val lastName: String,
    val profileUrl: String?,
    val imageUrl: String = DEFAULT_AVATAR,
    val status: ProfileStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /**
     * Profile image URL helpers shared by callers that render avatars.
     */
    companion object {
        const val DEFAULT_AVATAR = "/storageserver/images/original/user/default.png?v=10"

        /**
         * Returns the profile image only for active or blocked profiles, otherwise the shared
         * default avatar, also for a missing profile.
         */
        fun Profile?.getStatusDependentImageUrl(): String {
            // A null receiver yields a null status and falls to the default branch, so missing
            // profiles never need a separate check.
            return when (this?.status) {
                ProfileStatus.ACTIVE, ProfileStatus.BLOCKED -> this.imageUrl
                else -> DEFAULT_AVATAR
            }
        }

        /**
         * Converts an image URL into its "small"-sized counterpart by replacing the first
         * "/original/" with "/small/".
         */
        fun String.toSmallProfileImageUrl(): String {
            // Only the first occurrence changes: "/x/original/original/a.png" becomes
            // "/x/small/original/a.png". URLs without "/original/" come back unchanged, including
            // the default avatar's.
            return this.replaceFirst("/original/", "/small/")
        }
    }
}
