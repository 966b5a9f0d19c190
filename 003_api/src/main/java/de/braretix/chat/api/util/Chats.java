/*
 * Collects the set of chat ids, participant user ids or user group ids from a list of chats. Each
 * set is deduplicated across all chats, and an empty list yields an empty set.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.Chat;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Chats {
    private Chats() {
    }

    @Nonnull
    public static Set<String> ids(final List<Chat> chats) {
        return chats.stream().map(Chat::getId).collect(Collectors.toSet());
    }

    @Nonnull
    public static Set<String> userIdsOfParticipants(final List<Chat> chats) {
        // Participants of all chats are flattened into one set, so a user who is in two chats
        // appears once.
        return chats.stream()
                .flatMap(chat -> chat.getParticipants().stream())
                .collect(Collectors.toSet());
    }

    @Nonnull
    public static Set<String> userGroupIds(final List<Chat> chats) {
        // User groups are flattened the same way; Collectors.toSet gives no defined iteration
        // order.
        return chats.stream()
                .map(Chat::getUserGroups)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
}
