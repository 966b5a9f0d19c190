/*
 * Each method returns one localized text. On the server, I18nService answers it through a proxy
 * that passes the arguments in order to MessageSource, so parameter order decides which argument
 * fills {0}, {1} and so on.
 */
package de.braretix.onx.chat.shared.i18n;

/**
 * Texts of the chats' system messages; each method is the key "ChatMessages.&lt;method&gt;" of the
 * ChatMessages bundle (see I18nService).
 */
public interface ChatMessages {

  /**
   * The bundle key is the method name. Renaming a method changes its entry, and an overload with
   * the same name would share it.
   */
  String youCreatedTheConversation(String title);

  String someoneCreatedTheConversation(String name, String title);

  String youCreatedTheConversationWithoutTitle();

  String someoneCreatedTheConversationWithoutTitle(String name);

  String youChangedTitle(String oldTitle, String newTitle);

  /**
   * For example, someoneChangedTitle(name, oldTitle, newTitle) fills {0} with the name, {1} with
   * the old title and {2} with the new one.
   */
  String someoneChangedTitle(String name, String oldTitle, String newTitle);

  String youWereAddedBy(String byWhom);

  String youWereRemovedBy(String byWhom);

  String youWereRemovedButStayViaUserGroups(String byWhom);

  String oneWasAddedBy(String who, String byWhom);

  String oneWasRemovedBy(String who, String byWhom);

  String oneWasRemovedByButStaysViaUserGroups(String who, String byWhom);

  String someWereAddedBy(String whos, String byWhom);

  String someWereRemovedBy(String whos, String byWhom);

  String someWereRemovedButCurrentUserStaysViaUserGroup(String whos, String byWhom);

  String someWereRemovedButSomeStayViaUserGroup(String whos, String byWhom);

  /**
   * more arrives as a Long, so the message format prints it as a number formatted for the locale
   * unless the pattern says otherwise.
   */
  String someAndNMoreWereAddedBy(String whos, long more, String byWhom);

  String someAndNMoreWereRemovedBy(String whos, long more, String byWhom);

  String someAndNMoreWereRemovedButCurrentUserStaysViaUserGroups(String whos, long more, String byWhom);

  String someAndNMoreWereRemovedButSomeStayViaUserGroup(String whos, long more, String byWhom);

  String chatWasDeleted(String byWhom);

  String oneLeftTheChat(String who);

  String oneLeftTheChatButStaysViaUserGroup(String who);

  String youLeftTheChat();

  String youLeftTheChatButStayViaUserGroup();

  String withPrefix(String prefix, String text);

  String and();

  String youDative();

  String you();

  String me();

  String deletedUser();

  String deactivatedUser(String userName);

  String blockedUser(String userName);

  String deactivatedAndBlockedUser(String userName);

  String deletedPersonWasRemovedFromChat();

  String deletedUserGroupWasRemovedFromChat();

  String deletedMessage();

  String allUsersUserGroupName();

  String deletedUserGroup();
}
