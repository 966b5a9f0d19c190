/*
 * Stores a profile as a row of the Profile table and converts it to and from the business Profile.
 * On the way in the status is split into three boolean columns, and on the way out
 * ProfileStatus.profileStatusOf rebuilds it from them. The id is kept in canonical string form.
 * Audit timestamps are copied in both directions, and reading a row back requires both to be set.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.ProfileStatus.Companion.active
import de.braretix.chat.model.ProfileStatus.Companion.blocked
import de.braretix.chat.model.ProfileStatus.Companion.deleted
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "Profile")
data class DbProfile(
    @Id
    var id: String,

    var email: String?,

    var fullName: String,
    var firstName: String,
    var lastName: String,

    var profileUrl: String?,
    var imageUrl: String,

    var active: Boolean,
    var blocked: Boolean,
    var deleted: Boolean,
) : DbAuditModel() {

    @Suppress("unused")
    @Deprecated(
        message = "No-arg constructor is hidden from direct usage",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * The empty strings and false flags only fill the required parameters so JPA can create the
     * object before it loads the row's values.
     */
    constructor() : this("", null, "", "", "", null, "", false, false, false)

    companion object {

        fun Profile.toDbProfile(): DbProfile = DbProfile(
            id = id.toCanonicalId(),
            email = email,
            fullName = fullName,
            firstName = firstName,
            lastName = lastName,
            profileUrl = profileUrl,
            imageUrl = imageUrl,
            active = status.active,
            blocked = status.blocked,
            deleted = status.deleted,
        ).also {
            // The audit timestamps are not constructor parameters, so they are copied onto the
            // inherited fields after the object is built.
            it.createdAt = createdAt
            it.updatedAt = updatedAt
        }

        fun DbProfile.toProfile() = Profile(
            id = ProfileId.fromCanonicalId(id),
            email = email,
            fullName = fullName,
            firstName = firstName,
            lastName = lastName,
            profileUrl = profileUrl,
            imageUrl = imageUrl,
            status = ProfileStatus.profileStatusOf(active, blocked, deleted),
            createdAt = checkNotNull(createdAt),
            updatedAt = checkNotNull(updatedAt),
        )

    }

}
