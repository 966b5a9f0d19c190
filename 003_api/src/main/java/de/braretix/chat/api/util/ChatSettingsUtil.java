/*
 * Carries a chat's mute flag and modify date over into conversation settings, keeping the
 * conversation id, participant id and hidden flag unchanged.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.ChatSettings;
import de.braretix.onx.message.model.ConversationSettings;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ChatSettingsUtil {

    private ChatSettingsUtil() {
    }

    public static boolean needsUpdate(
        final ConversationSettings existingSettings,
        final ChatSettings newSettings) {
        // Only the mute flag is compared, so a differing modify date alone does not count as a
        // needed update.
        return newSettings.isMuted() != existingSettings.isMuted();
    }

    @Nonnull
    public static ConversationSettings updateFromChatSettings(
        final ConversationSettings conversationSettings,
        final ChatSettings chatSettings) {
        // Builds a new settings object rather than changing the given one, taking the modify date
        // from the chat settings instead of the existing settings.
        return new ConversationSettings(
                conversationSettings.getConversationId(),
                conversationSettings.getParticipantId(),
                chatSettings.isMuted(),
                conversationSettings.isHidden(),
                chatSettings.getModifyDate());
    }
}
