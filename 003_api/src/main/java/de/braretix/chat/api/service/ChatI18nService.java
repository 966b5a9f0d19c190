package de.braretix.chat.api.service;

import de.braretix.chat.api.model.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChatI18nService {
    /**
     * The date arguments are already formatted strings, and each method returns localized text for
     * a system message.
     */
    @Nonnull
    String youCreatedTheConversation(String title, String date);

    @Nonnull
    String someoneCreatedTheConversation(String creatorName, String title, String date);

    @Nonnull
    String youCreatedTheConversationWithoutTitle(String date);

    @Nonnull
    String someoneCreatedTheConversationWithoutTitle(String creatorName, String date);

    @Nonnull
    String youChangedTitle(String oldTitle, String newTitle, String date);

    @Nonnull
    String someoneChangedTitle(String creatorName, String oldTitle, String newTitle, String date);

    /**
     * plural picks the plural wording, and modification chooses between the added and removed
     * phrasing.
     */
    @Nonnull
    String youWere(Modification modification, String name, String chatName, boolean plural);

    @Nonnull
    String oneWas(Modification modification, String name, String userName, String chatName, boolean plural);

    /**
     * isGroup lets the wording differ when the listed names include a user group.
     */
    @Nonnull
    String someWere(
            Modification modification,
            String name,
            List<String> names,
            String chatName,
            boolean plural,
            boolean isGroup
    );

    /**
     * additionalCount is the number of members beyond the ones in names, for example 3 names plus
     * 5 others.
     */
    @Nonnull
    String someAndNAdditionalWere(
            Modification modification,
            String name,
            List<String> names,
            long additionalCount,
            String chatName,
            boolean plural,
            boolean isGroup
    );

    @Nonnull
    String chatWasDeleted(String chatName, String date);

    @Nonnull
    String oneLeftTheChat(String name, String chatName, boolean plural);

    @Nonnull
    String youLeftTheChat(String chatName, boolean plural);

    /**
     * Wraps name between prefix and suffix in a locale-specific way.
     */
    @Nonnull
    String withPrefix(String prefix, String name, String suffix);

    @Nonnull
    String and(String name);

    @Nonnull
    String youDative(String name);

    @Nonnull
    String userName(String name, User user);

    @Nonnull
    String you(String name);

    @Nonnull
    String me(String name);

    @Nonnull
    String deletedPersonWasRemovedFromChat(String name);

    @Nonnull
    String deletedUserGroupWasRemovedFromChat(String name);

    @Nonnull
    String deletedMessage(String name);

    @Nonnull
    String allUsersGroup(String name);

    @Nonnull
    String deletedUserGroup(String name);

    /**
     * Selects between the added and removed wording in the membership messages.
     */
    enum Modification {
        ADDED,
        REMOVED
    }
}
