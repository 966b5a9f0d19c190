/*
 * Maps business chat settings to a mobile form whose modification time Jackson writes as a number.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId
import java.time.Instant

data class MobileChatSettings(
    val chatId: ChatId,
    val muted: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val modifyDate: Instant = Instant.now(),
) {
    companion object {
        /**
         * The converter passes updatedAt, so the Instant.now() default only applies when the
         * constructor is called without a date.
         */
        fun ChatSettings.toMobileChatSettings(): MobileChatSettings =
            MobileChatSettings(
                this.chatId,
                this.muted,
                this.updatedAt,
            )
    }
}
