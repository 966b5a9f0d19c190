package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import java.time.Instant
import java.util.Locale

data class MobilePushToken(
    val token: String,
    val platform: MobilePlatform,
    val publicKey: String?,
    val userId: ProfileId,
    val tenantId: TenantId,
    val locale: Locale,
    val iosSilenceAlerts: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createdAt: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val updatedAt: Instant,
) {
    /**
     * Derived from token, platform and user, so it is left out of JSON; two tokens with equal
     * strings on different platforms or of different users have distinct ids.
     */
    @get:JsonIgnore
    val id: Id
        get() = Id(
            token = token,
            platform = platform,
            userId = userId,
        )

    data class Id(
        val token: String,
        val platform: MobilePlatform,
        val userId: ProfileId,
    )
}
