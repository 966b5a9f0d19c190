package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import java.time.Instant

/**
 * One app setting sent to mobile clients; the value is always a string ("true", "300", a version),
 * and modifyDate tells clients syncing by date whether they already have it.
 */
data class MobileSetting(
    val id: SettingId,
    val value: String,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val modifyDate: Instant,
) {
    /**
     * Jackson writes these constants by name, so renaming one changes the id that clients receive.
     */
    enum class SettingId {
        JUCO_VERSION,
        EDIT_CHAT_MESSAGE_MAX_SECONDS,
        REACT,
        MULTI_USER_CHAT_ICONS,
        MULTI_USER_CHAT_ICON_PREVIEW,
        FORWARD_MESSAGES_ENABLED,
        PIN_MESSAGES_ENABLED,
        CREATE_ONE_ON_ONE_CHAT,
        CREATE_MULTI_USER_CHAT,
    }
}
