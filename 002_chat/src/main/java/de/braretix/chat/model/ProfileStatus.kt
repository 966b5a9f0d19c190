/*
 * Folds three profile flags into one status and reads them back through extension properties; for
 * every constant, passing its active, blocked and deleted values to profileStatusOf returns that
 * same constant.
 */
package de.braretix.chat.model

enum class ProfileStatus {
    /** The profile is active. */
    ACTIVE,

    /** The profile is deactivated. */
    INACTIVE,

    /** The profile is blocked. */
    BLOCKED,

    /** The profile is deactivated and blocked. */
    INACTIVE_BLOCKED,

    /** The profile is deleted. */
    DELETED;

    companion object {
        /**
         * The order of checks matters: deleted outranks the other flags, so active=false,
         * blocked=true, deleted=true gives DELETED, while the same flags with deleted=false give
         * INACTIVE_BLOCKED.
         */
        fun profileStatusOf(active: Boolean, blocked: Boolean, deleted: Boolean): ProfileStatus = when {
            deleted -> DELETED
            !active && blocked -> INACTIVE_BLOCKED
            !active -> INACTIVE
            blocked -> BLOCKED
            else -> ACTIVE
        }

        /**
         * DELETED counts as neither active nor deactivated, so active and deactivated are not
         * exact opposites.
         */
        val ProfileStatus.active: Boolean get() = when (this) {
            ProfileStatus.ACTIVE, ProfileStatus.BLOCKED -> true
            ProfileStatus.INACTIVE, ProfileStatus.INACTIVE_BLOCKED, ProfileStatus.DELETED -> false
        }

        val ProfileStatus.blocked: Boolean get() = when (this) {
            ProfileStatus.ACTIVE, ProfileStatus.INACTIVE, ProfileStatus.DELETED -> false
            ProfileStatus.BLOCKED, ProfileStatus.INACTIVE_BLOCKED -> true
        }

        val ProfileStatus.deleted: Boolean get() = when (this) {
            ProfileStatus.ACTIVE, ProfileStatus.BLOCKED, ProfileStatus.INACTIVE, ProfileStatus.INACTIVE_BLOCKED -> false
            ProfileStatus.DELETED -> true
        }

        val ProfileStatus.deactivated: Boolean get() = when (this) {
            ProfileStatus.ACTIVE, ProfileStatus.BLOCKED, ProfileStatus.DELETED -> false
            ProfileStatus.INACTIVE, ProfileStatus.INACTIVE_BLOCKED -> true
        }
    }
}
