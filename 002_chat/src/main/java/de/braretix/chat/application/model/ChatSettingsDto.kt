/*
 * Exposes only the muted flag of chat settings, copied from the business model by the extension.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatSettings

data class ChatSettingsDto(

        val muted: Boolean

) {

    companion object {

        fun ChatSettings.toChatSettingsDto(): ChatSettingsDto {

            return ChatSettingsDto(muted)

        }
    }
}
