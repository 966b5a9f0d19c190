/*
 * Converts between the typed identifiers of the messaging model (profile, person, chat message,
 * conversation, user group) and the plain strings the chat API uses, both one at a time and for
 * whole sets. A user id string is the string form of a profile id. A person id is reached through
 * its profile id in both directions, so a person and their profile share one string. Parsing goes
 * through each id type's own parse method, and these helpers let its errors pass through uncaught.
 */
package de.braretix.chat.api.service.util;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static java.util.stream.Collectors.toSet;

import com.google.common.collect.ImmutableSet;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Ids {

    public static @Nonnull String userId(ProfileId profileId) {
        return profileId.asString();
    }

    public static @Nonnull String userId(PersonId personId) {
        return userId(personId.asProfileId());
    }

    public static @Nonnull ProfileId profileId(String userId) {
        return ProfileId.parseNonnull(userId);
    }

    public static @Nonnull PersonId personId(String userId) {
        return profileId(userId).asPersonId();
    }

    /**
     * Ids that map to the same string collapse into one element, so the result can hold fewer
     * entries than the input.
     */
    public static @Nonnull Set<String> userIdsFromPersonIds(Set<PersonId> personIds) {
        return personIds.stream()
            .map(Ids::userId)
            .collect(toSet());
    }

    public static @Nonnull Set<String> userIdsFromProfileIds(Set<ProfileId> profileIds) {
        return profileIds.stream()
            .map(Ids::userId)
            .collect(toSet());
    }

    /**
     * Unlike the helpers that produce strings, this returns an ImmutableSet, which keeps the order
     * in which the stream yields the parsed ids.
     */
    public static @Nonnull ImmutableSet<PersonId> personIds(Set<String> userIds) {
        return userIds.stream()
            .map(Ids::personId)
            .collect(toImmutableSet());
    }

    public static @Nonnull String messageId(ChatMessageId chatMessageId) {
        return chatMessageId.asString();
    }

    public static @Nonnull ChatMessageId chatMessageId(String messageId) {
        return ChatMessageId.parseNonnull(messageId);
    }

    public static @Nonnull String chatId(ConversationId conversationId) {
        return conversationId.asString();
    }

    public static @Nonnull ConversationId conversationId(String chatId) {
        return ConversationId.parseNonnull(chatId);
    }

    /**
     * User group ids are rendered with toString instead of asString and read back with
     * parseOrThrow.
     */
    public static @Nonnull String userGroupIdToString(UserGroupId userGroupId) {
        return userGroupId.toString();
    }

    public static @Nonnull Set<String> userGroupIdsToString(Set<UserGroupId> userGroupIds) {
        return userGroupIds.stream()
            .map(Ids::userGroupIdToString)
            .collect(toSet());
    }

    public static @Nonnull UserGroupId userGroupIdFromString(String userGroupId) {
        return UserGroupId.parseOrThrow(userGroupId);
    }

    public static @Nonnull ImmutableSet<UserGroupId> userGroupIdsFromString(Set<String> userGroupIds) {
        return userGroupIds.stream()
            .map(Ids::userGroupIdFromString)
            .collect(toImmutableSet());
    }

}
