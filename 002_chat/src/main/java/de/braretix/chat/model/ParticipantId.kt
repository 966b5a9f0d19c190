/*
 * Turns a canonical id string into the participant kind it names, either a profile or a user
 * group, by testing its id type. The JSON helper writes that same canonical form back out.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType

sealed interface ParticipantId : Id, PermissionRole {

    companion object {
        fun fromCanonicalId(canonicalId: String): ParticipantId =
            if (canonicalId.hasIdType(ProfileId.TYPE)) {
                ProfileId.fromCanonicalId(canonicalId)
            } else if (canonicalId.hasIdType(UserGroupId.TYPE)) {
                UserGroupId.fromCanonicalId(canonicalId)
            } else {
                // Any other id type raises an exception instead of returning null.
                throw IllegalArgumentException("$canonicalId is neither a ProfileId nor a UserGroupId")
            }

        fun fromString(canonicalId: String): ParticipantId = fromCanonicalId(canonicalId)

        fun participantIdToJson(id: ParticipantId): String = id.toCanonicalId()
    }
}
