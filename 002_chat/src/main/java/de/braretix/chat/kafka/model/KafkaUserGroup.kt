package de.braretix.chat.kafka.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Clock

/**
 * Model of a user group sent through Kafka (topic just.people.userGroup, keyed by the canonical
 * group id; a null value deletes the group).
 */
data class KafkaUserGroup(
    @JsonProperty("id")
    val id: UserGroupId,
    @JsonProperty("tenantId")
    val tenantId: TenantId,
    @JsonProperty("name")
    val name: String,
    @JsonProperty("isAllTenantUsersGroup")
    val isAllTenantUsersGroup: Boolean,
) {

    companion object {
        /**
         * The Kafka payload carries no timestamps, so both are taken from the clock at conversion.
         */
        fun KafkaUserGroup.toUserGroup(clock: Clock): UserGroup {
            // A single instant for both fields, so createdAt equals updatedAt. A group sent again
            // later gets a new createdAt, set at conversion time.
            val now = clock.instant()
            return UserGroup(
                id = id,
                name = name,
                tenantId = tenantId,
                isAllTenantUsersGroup = isAllTenantUsersGroup,
                createdAt = now,
                updatedAt = now,
            )
        }
    }
}
