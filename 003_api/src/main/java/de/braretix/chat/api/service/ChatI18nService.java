package de.braretix.chat.api.service;

import de.braretix.chat.api.model.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChatI18nService {
    /**
     * The locale argument selects the language, and each method returns localized text for a
     * system message.
     */
    @Nonnull
    String youCreatedTheConversation(String locale, String title);

    @Nonnull
    String someoneCreatedTheConversation(String locale, String name, String title);

    @Nonnull
    String youCreatedTheConversationWithoutTitle(String locale);

    @Nonnull
    String someoneCreatedTheConversationWithoutTitle(String locale, String name);

    @Nonnull
    String youChangedTitle(String locale, String oldTitle, String newTitle);

    @Nonnull
    String someoneChangedTitle(String locale, String name, String oldTitle, String newTitle);

    /**
     * stayingViaUserGroups picks the removal wording for a user who stays via user groups, and
     * modified chooses between the added and removed phrasing.
     */
    @Nonnull
    String youWere(Modification modified, String locale, String byWhom, boolean stayingViaUserGroups);

    @Nonnull
    String oneWas(Modification modified, String locale, String who, String byWhom, boolean stayingViaUserGroups);

    /**
     * otherUsersStayingViaUserGroups lets the wording differ when some of the removed users stay
     * via user groups.
     */
    @Nonnull
    String someWere(
            Modification modified,
            String locale,
            List<String> whos,
            String byWhom,
            boolean currentUserStaysViaUserGroups,
            boolean otherUsersStayingViaUserGroups
    );

    /**
     * more is the number of members beyond the ones in whos, for example 3 names plus 5 others.
     */
    @Nonnull
    String someAndNAdditionalWere(
            Modification modified,
            String locale,
            List<String> whos,
            long more,
            String byWhom,
            boolean currentUserStaysViaUserGroups,
            boolean otherUsersStayingViaUserGroups
    );

    @Nonnull
    String chatWasDeleted(String locale, String byWhom);

    @Nonnull
    String oneLeftTheChat(String locale, String who, boolean stayingViaUserGroup);

    @Nonnull
    String youLeftTheChat(String locale, boolean stayingViaUserGroup);

    /**
     * Puts prefix in front of text in a locale-specific way.
     */
    @Nonnull
    String withPrefix(String locale, String prefix, String text);

    @Nonnull
    String and(String locale);

    @Nonnull
    String youDative(String locale);

    @Nonnull
    String userName(String locale, User user);

    @Nonnull
    String you(String locale);

    @Nonnull
    String me(String locale);

    @Nonnull
    String deletedPersonWasRemovedFromChat(String locale);

    @Nonnull
    String deletedUserGroupWasRemovedFromChat(String locale);

    @Nonnull
    String deletedMessage(String locale);

    @Nonnull
    String allUsersGroup(String locale);

    @Nonnull
    String deletedUserGroup(String locale);

    /**
     * Selects between the added and removed wording in the membership messages.
     */
    enum Modification {
        ADDED,
        REMOVED
    }
}
