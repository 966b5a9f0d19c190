/*
 * Stores a device's push registration as a JPA entity and maps it to and from the domain
 * MobilePushToken. The profile is held as a canonical id string and the tenant as a raw UUID.
 * Companion extension functions rebuild ProfileId and TenantId from these columns and turn a
 * domain id back into the composite key.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.util.Locale
import java.util.UUID

@Entity
@Table(name = "MobilePushToken")
@IdClass(DbMobilePushToken.Id::class)
data class DbMobilePushToken(
    @jakarta.persistence.Id var token: String,
    @Enumerated(EnumType.STRING)
    @jakarta.persistence.Id var mobilePlatform: MobilePlatform,
    var publicKey: String?,
    @jakarta.persistence.Id var profileId: String,
    var tenantId: UUID,
    var locale: Locale,
    var iosSilenceAlerts: Boolean,
) : DbAuditModel() {
    data class Id(
        var token: String = "",
        var mobilePlatform: MobilePlatform = MobilePlatform.IOS,
        var profileId: String = "",
    ) : Serializable

    /**
     * createdAt and updatedAt come from DbAuditModel, and checkNotNull turns a null timestamp into
     * an IllegalStateException.
     */
    companion object {
        /**
         * @throws IllegalStateException if the entity is not fetched from the DB
         */
        fun DbMobilePushToken.toMobilePushToken(): MobilePushToken =
            MobilePushToken(
                token = token,
                platform = mobilePlatform,
                publicKey = publicKey,
                userId = ProfileId.fromCanonicalId(profileId),
                tenantId = TenantId(tenantId),
                locale = locale,
                iosSilenceAlerts = iosSilenceAlerts,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )

        /**
         * toCanonicalId yields the same string form that is stored in profileId, so the key can be
         * used for lookups.
         */
        fun MobilePushToken.Id.toDbMobilePushTokenId(): DbMobilePushToken.Id =
            DbMobilePushToken.Id(
                token = token,
                mobilePlatform = platform,
                profileId = userId.toCanonicalId(),
            )
    }
}
