package de.braretix.chat.model

sealed interface ParticipantId : Id, PermissionRole {

    companion object {
        fun fromCanonicalId(canonicalId: String): ParticipantId =
            if (hasIdType(canonicalId, "PROFILE")) {
                ProfileId.fromCanonicalId(canonicalId)
            } else if (hasIdType(canonicalId, UserGroupId.TYPE)) {
                UserGroupId.fromCanonicalId(canonicalId)
            } else {
                throw IllegalArgumentException("$canonicalId is neither a ProfileId nor a UserGroupId")
            }
    }
}
