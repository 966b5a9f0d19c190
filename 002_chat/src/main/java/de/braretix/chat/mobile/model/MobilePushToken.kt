package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import de.braretix.chat.model.ProfileId
import java.time.Instant
import java.util.Locale

data class MobilePushToken(
    val token: String,
    val platform: MobilePlatform,
    val publicKey: String?,
    val userId: ProfileId,
    val locale: Locale,
    val iosSilenceAlerts: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createdAt: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val updatedAt: Instant,
) {
    /**
     * Derived from token and platform, so it is left out of JSON; two tokens with equal strings on
     * different platforms have distinct ids.
     */
    @get:JsonIgnore
    val id: Id
        get() = Id(
            token = token,
            platform = platform,
        )

    data class Id(
        val token: String,
        val platform: MobilePlatform,
    )
}
