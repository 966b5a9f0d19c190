/*
 * Holds the JSON shape of a profile as it travels through Kafka and converts it into the business
 * Profile. Some fields change on the way: the three flags become one status, and the hash becomes
 * the profile URL. Timestamps are not part of the message, so the caller must provide them.
 */
package de.braretix.chat.kafka.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import java.time.Instant

/**
 * Model of a profile sent through Kafka.
 */
data class KafkaProfile(
    @JsonProperty("id")
    val id: ProfileId,
    @JsonProperty("tenantId")
    val tenantId: TenantId?,
    @JsonProperty("email")
    val email: String?,
    @JsonProperty("fullName")
    val fullName: String,
    @JsonProperty("firstName")
    val firstName: String,
    @JsonProperty("lastName")
    val lastName: String,
    @JsonProperty("profileHash")
    val profileHash: String?,
    @JsonProperty("imageUrl")
    val imageUrl: String = "/storageserver/images/original/user/default.png?v=10",
    @JsonProperty("active")
    val active: Boolean,
    @JsonProperty("blocked")
    val blocked: Boolean,
    @JsonProperty("deleted")
    val deleted: Boolean,
) {

    /**
     * Holds the conversion as an extension function, so callers import it by name, as they do with
     * toKafkaPubSubOperation.
     */
    companion object {
        /**
         * tenantId is dropped, and profileHash becomes profileUrl. ProfileStatus.profileStatusOf
         * derives the status from active, blocked and deleted. createdAt and updatedAt come from
         * the caller because the Kafka model carries neither.
         */
        fun KafkaProfile.toProfile(createdAt: Instant, updatedAt: Instant): Profile =
            Profile(
                id = id,
                email = email,
                fullName = fullName,
                firstName = firstName,
                lastName = lastName,
                profileUrl = profileHash,
                imageUrl = imageUrl,
                status = ProfileStatus.profileStatusOf(active, blocked, deleted),
                createdAt = createdAt,
                updatedAt = updatedAt,
            )

    }

}
