package de.braretix.onx.message.model;

/**
 * Which user groups chats may have as participants.
 */
public enum ChatUserGroupMode {
  /**
   * No user group may take part in a chat; only persons are participants.
   */
  NO_USER_GROUPS,
  /** The user groups a person may read, without the all-users group of the tenant. */
  USER_GROUPS_WITHOUT_ALL_USERS_GROUP,
  ALL_USER_GROUPS
}
