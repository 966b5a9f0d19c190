/*
 * Produces the localized system texts of the chat, such as who created, renamed, joined or left a
 * conversation, and the display names of users and groups, for a given locale string. Each public
 * method fetches that locale's ChatMessages through chatMessages, fills in the given names or
 * titles, and passes most results through Strings.sentence. Message bundles are loaded from
 * I18nService once per locale and kept in a concurrent map shared by all callers. For that reason
 * the service can be used from many threads without any call order.
 */
package de.braretix.chat.api.service;

import com.google.common.base.Joiner;

import de.braretix.chat.api.model.User;
import de.braretix.chat.api.util.Strings;
import de.braretix.onx.chat.shared.i18n.ChatMessages;
import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.business.ServerLocalizedMessages;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ChatI18nServiceImpl implements ChatI18nService {

  /**
   * Maps locale string to its loaded message bundle; it fills on first use per locale and is never
   * cleared, so it grows by one entry for each distinct locale seen. The initial capacity of 2 is
   * only a sizing hint.
   */
  private final ConcurrentHashMap<String, ServerLocalizedMessages> _cache = new ConcurrentHashMap<>(2);
  private final I18nService _i18nService;

  @Autowired
  public ChatI18nServiceImpl(I18nService i18nService) {
    _i18nService = i18nService;
  }

  @Override
  public String youCreatedTheConversation(String locale, String title) {
    return Strings.sentence(chatMessages(locale).youCreatedTheConversation(title));
  }

  @Override
  public String someoneCreatedTheConversation(String locale, String name, String title) {
    return Strings.sentence(chatMessages(locale).someoneCreatedTheConversation(name, title));
  }

  @Override
  public String youCreatedTheConversationWithoutTitle(String locale) {
    return Strings.sentence(chatMessages(locale).youCreatedTheConversationWithoutTitle());
  }

  @Nonnull
  @Override
  public String someoneCreatedTheConversationWithoutTitle(String locale, String name) {
    return Strings.sentence(chatMessages(locale).someoneCreatedTheConversationWithoutTitle(name));
  }

  @Override
  public String youChangedTitle(String locale, String oldTitle, String newTitle) {
    return Strings.sentence(chatMessages(locale).youChangedTitle(oldTitle, newTitle));
  }

  @Override
  public String someoneChangedTitle(String locale, String name, String oldTitle, String newTitle) {
    return Strings.sentence(chatMessages(locale).someoneChangedTitle(name, oldTitle, newTitle));
  }

  /**
   * Any modification other than ADDED is treated as a removal. For a removal, stayingViaUserGroups
   * selects the text saying the current user keeps access through a user group.
   */
  @Override
  public String youWere(
      Modification modified,
      String locale,
      String byWhom,
      boolean stayingViaUserGroups) {

    if (modified == Modification.ADDED) {
      return Strings.sentence(chatMessages(locale).youWereAddedBy(byWhom));
    }

    return stayingViaUserGroups
        ? Strings.sentence(chatMessages(locale).youWereRemovedButStayViaUserGroups(byWhom))
        : Strings.sentence(chatMessages(locale).youWereRemovedBy(byWhom));
  }

  @Override
  public String oneWas(Modification modified, String locale, String who, String byWhom,
      boolean stayingViaUserGroups) {

    if (modified == Modification.ADDED) {
      return Strings.sentence(chatMessages(locale).oneWasAddedBy(who, byWhom));
    }

    return stayingViaUserGroups
        ? Strings.sentence(chatMessages(locale).oneWasRemovedByButStaysViaUserGroups(who, byWhom))
        : Strings.sentence(chatMessages(locale).oneWasRemovedBy(who, byWhom));
  }

  /**
   * Branches are checked in order: ADDED first, then currentUserStaysViaUserGroups, then
   * otherUsersStayingViaUserGroups, then a plain removal. If both flags are set on a removal, only
   * the current-user text is produced.
   */
  @Override
  public String someWere(
      Modification modified,
      String locale,
      List<String> whos,
      String byWhom,
      boolean currentUserStaysViaUserGroups,
      boolean otherUsersStayingViaUserGroups) {

    if (modified == Modification.ADDED) {
      return Strings.sentence(chatMessages(locale).someWereAddedBy(join(locale, whos), byWhom));
    }

    // This check comes before the other-users flag, so the current user's group membership wins
    // when both apply.
    if (currentUserStaysViaUserGroups) {
      return Strings.sentence(chatMessages(locale)
          .someWereRemovedButCurrentUserStaysViaUserGroup(join(locale, whos), byWhom));
    }

    if (otherUsersStayingViaUserGroups) {
      return Strings.sentence(chatMessages(locale)
          .someWereRemovedButSomeStayViaUserGroup(join(locale, whos), byWhom));
    }

    return Strings.sentence(chatMessages(locale).someWereRemovedBy(join(locale, whos), byWhom));
  }

  /**
   * Same branch order as someWere, but for a list of names followed by a count of further users.
   * For example, whos ["A","B"] with more 3 gives the text for "A and B" plus 3 more; the number
   * is passed unchanged to the bundle.
   */
  @Override
  public String someAndNAdditionalWere(
      Modification modified,
      String locale,
      List<String> whos,
      long more,
      String byWhom,
      boolean currentUserStaysViaUserGroups,
      boolean otherUsersStayingViaUserGroups) {

    if (modified == Modification.ADDED) {
      return Strings.sentence(chatMessages(locale)
          .someAndNMoreWereAddedBy(join(locale, whos), more, byWhom));
    }

    if (currentUserStaysViaUserGroups) {
      return Strings.sentence(chatMessages(locale)
          .someAndNMoreWereRemovedButCurrentUserStaysViaUserGroups(
              join(locale, whos),
              more,
              byWhom));
    }

    return otherUsersStayingViaUserGroups
        ? Strings.sentence(chatMessages(locale)
        .someAndNMoreWereRemovedButSomeStayViaUserGroup(join(locale, whos), more, byWhom))
        : Strings.sentence(chatMessages(locale)
            .someAndNMoreWereRemovedBy(join(locale, whos), more, byWhom));
  }

  @Override
  public String chatWasDeleted(String locale, String byWhom) {
    return Strings.sentence(chatMessages(locale).chatWasDeleted(byWhom));
  }

  /**
   * Strings.sentence is applied to whichever of the two variants stayingViaUserGroup selects.
   */
  @Override
  public String oneLeftTheChat(String locale, String who, boolean stayingViaUserGroup) {
    return Strings.sentence(
        stayingViaUserGroup
            ? chatMessages(locale).oneLeftTheChatButStaysViaUserGroup(who)
            : chatMessages(locale).oneLeftTheChat(who));
  }

  @Override
  public String youLeftTheChat(String locale, boolean stayingViaUserGroup) {
    return Strings.sentence(
        stayingViaUserGroup
            ? chatMessages(locale).youLeftTheChatButStayViaUserGroup()
            : chatMessages(locale).youLeftTheChat());
  }

  @Override
  public String withPrefix(String locale, String prefix, String text) {
    return Strings.sentence(chatMessages(locale).withPrefix(prefix, text));
  }

  /**
   * Returned without Strings.sentence because it is a word that join places inside a larger text.
   */
  @Override
  public String and(String locale) {
    return chatMessages(locale).and();
  }

  @Override
  public String youDative(String locale) {
    return chatMessages(locale).youDative();
  }

  @Nonnull
  private String deletedUser(String locale) {
    return chatMessages(locale).deletedUser();
  }

  @Nonnull
  private String deactivatedUser(String locale, String userName) {
    return chatMessages(locale).deactivatedUser(userName);
  }

  @Nonnull
  private String blockedUser(String locale, String userName) {
    return chatMessages(locale).blockedUser(userName);
  }

  @Nonnull
  private String deactivatedAndBlockedUser(String locale, String userName) {
    return chatMessages(locale).deactivatedAndBlockedUser(userName);
  }

  /**
   * ACTIVE users get their plain name. Blocked or deactivated users get their name wrapped in a
   * localized marker, and deleted users get only a generic localized label, so their name is
   * dropped. Because this is a switch on an enum, a null state throws a NullPointerException
   * before any case is reached.
   */
  @Override
  public String userName(String locale, User user) {
    switch (user.getState()) {
      case ACTIVE:
        return user.getName();
      case BLOCKED:
        return blockedUser(locale, user.getName());
      case DEACTIVATED:
        return deactivatedUser(locale, user.getName());
      case DEACTIVATED_BLOCKED:
        return deactivatedAndBlockedUser(locale, user.getName());
      case DELETED:
        return deletedUser(locale);
      // Reached only if the state enum has a value not listed above; failing loudly keeps a new
      // state from silently showing a raw name.
      default:
        throw new IllegalStateException(
            String.format("Unknown user state of user: %s", user));
    }
  }

  @Override
  public String you(String locale) {
    return chatMessages(locale).you();
  }

  @Override
  public String me(String locale) {
    return chatMessages(locale).me();
  }

  @Override
  public String deletedPersonWasRemovedFromChat(String locale) {
    return chatMessages(locale).deletedPersonWasRemovedFromChat();
  }

  @Override
  public String deletedUserGroupWasRemovedFromChat(String locale) {
    return chatMessages(locale).deletedUserGroupWasRemovedFromChat();
  }

  @Override
  public String deletedMessage(String locale) {
    return chatMessages(locale).deletedMessage();
  }

  @Override
  public String allUsersGroup(String locale) {
    return chatMessages(locale).allUsersUserGroupName();
  }

  @Override
  public String deletedUserGroup(String locale) {
    return chatMessages(locale).deletedUserGroup();
  }

  /**
   * computeIfAbsent loads the bundle for a locale at most once per key and caches it, so later
   * calls for the same locale skip I18nService. The stored ServerLocalizedMessages is reused, and
   * its chat part is taken on each call.
   */
  @Nonnull
  private ChatMessages chatMessages(String locale) {
    return _cache.computeIfAbsent(locale, _i18nService::getLocalizedMessages).chatMessages();
  }

  /**
   * Builds a human-readable list: an empty list gives "" and one element is returned as is.
   * Otherwise all but the last element are comma-joined and the localized "and" is put before the
   * last one.
   */
  @Nonnull
  private String join(String locale, List<String> elements) {
    if (elements.isEmpty()) {
      return "";
    }

    if (elements.size() == 1) {
      return elements.get(0);
    }

    // Example: ["A","B","C"] gives last 2 and allButLast ["A","B"], so the result is "A, B", then
    // a space, the locale's word for "and", a space, and "C".
    int last = elements.size() - 1;
    List<String> allButLast = elements.subList(0, last);
    return String.format("%s %s %s", Joiner.on(", ").join(allButLast), and(locale),
        elements.get(last));
  }
}
