package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * Mobile view of a user profile: name, profile image and state. modifyDate is serialized as a
 * number rather than an ISO string because of the JsonFormat shape.
 */
data class MobileUser(
    val id: ProfileId,
    val name: String,
    val imageId: MobileImageId,
    val state: MobileUserState,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val modifyDate: Instant,
)
