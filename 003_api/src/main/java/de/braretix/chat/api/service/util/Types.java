/*
 * Maps enum values between the messaging model and the chat API model. Message types are matched
 * case by case because their names differ between the two enums. Chat and conversation types are
 * mapped by constant name, which requires both enums to declare the same names.
 */
package de.braretix.chat.api.service.util;

import de.braretix.chat.api.model.ChatType;
import de.braretix.chat.api.model.MessageType;
import de.braretix.onx.chat.model.ChatMessageType;
import de.braretix.onx.message.shared.model.ConversationType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Types {

    public static @Nonnull MessageType messageType(ChatMessageType chatMessageType) {
        // A ChatMessageType constant with no case here falls through to the exception at run time
        // rather than failing to compile.
        switch (chatMessageType) {
        case CHAT_MESSAGE:
            return MessageType.TEXT;
        case ADDED_TO_CONVERSATION:
            return MessageType.ADDED_TO_CHAT;
        case REMOVED_FROM_CONVERSATION:
            return MessageType.REMOVED_FROM_CHAT;
        case LEFT_CONVERSATION:
            return MessageType.LEFT_CHAT;
        case CONVERSATION_TITLE_CHANGED:
            return MessageType.CHAT_TITLE_CHANGED;
        case CONVERSATION_CREATED:
            return MessageType.CHAT_CREATED;
        case CONVERSATION_DELETED:
            return MessageType.CHAT_DELETED;
        case ATTACHMENT_CHAT_MESSAGE:
            return MessageType.ATTACHMENT;
        case PERSON_DELETED:
            return MessageType.PERSON_DELETED;
        case DELETED_CHAT_MESSAGE:
            return MessageType.DELETED_MESSAGE;
        case USER_GROUP_DELETED:
            return MessageType.USER_GROUP_DELETED;
        }

        throw new IllegalArgumentException(String.format("Unknown chat message type: %s", chatMessageType));
    }

    public static @Nonnull ChatType chatType(ConversationType conversationType) {
        // valueOf throws IllegalArgumentException when ChatType lacks a constant with the same
        // name; the reverse mapping below behaves the same way.
        return ChatType.valueOf(conversationType.name());
    }

    public static @Nonnull ConversationType conversationType(ChatType chatType) {
        return ConversationType.valueOf(chatType.name());
    }

}
