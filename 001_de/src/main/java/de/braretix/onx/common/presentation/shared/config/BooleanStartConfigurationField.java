package de.braretix.onx.common.presentation.shared.config;

/**
 * The switches of the start configuration that the shell page hands to the client.
 */
public enum BooleanStartConfigurationField {
  /**
   * Whether the current user may chat. Unlike the others, this is the person's right, not a host
   * switch.
   */
  USER_MAY_CHAT,
  /** Chats open in the Opticon chat instead of the chat app (HostPropertiesBean). */
  CHAT_OPTICON_ENABLED,
  /** Users may ask for a new password (HostPropertiesBean). */
  PASSWORD_RESET_ENABLED,
  /** Users may ask for the activation mail again (HostPropertiesBean). */
  ACTIVATION_VIA_OPT_IN_ENABLED,
  /** Users may vote on search results (HostPropertiesBean). */
  SEARCH_RESULT_VOTING_ENABLED
}
