/*
 * Holds two chat-creation permission flags plus a modification time, and flattens them into a list
 * of mobile setting entries whose values are the strings "true" or "false".
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import java.time.Instant

data class MobileAppPermissions(
    val createOneOnOneChat: Boolean,
    val createMultiUserChat: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val modifyDate: Instant) {

    companion object {
        fun MobileAppPermissions.toMobileSettings(): List<MobileSetting> = listOf(
            MobileSetting(MobileSetting.SettingId.CREATE_ONE_ON_ONE_CHAT, this.createOneOnOneChat.toString(), this.modifyDate),
            MobileSetting(MobileSetting.SettingId.CREATE_MULTI_USER_CHAT, this.createMultiUserChat.toString(), this.modifyDate)
        )
    }
}
