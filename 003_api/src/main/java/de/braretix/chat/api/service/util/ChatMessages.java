/*
 * Reports whether a chat message was sent by the given user by comparing the string form of the
 * sender's profile id with userId.
 */
package de.braretix.chat.api.service.util;

import de.braretix.onx.chat.model.ChatMessage;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ChatMessages {

    public static boolean isSender(ChatMessage message, String userId) {
        return Objects.equals(Ids.userId(message.getSentFrom()), userId);
    }

}
