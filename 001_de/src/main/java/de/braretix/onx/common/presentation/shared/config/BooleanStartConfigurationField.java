package de.braretix.onx.common.presentation.shared.config;

/**
 * The switches of the start configuration that the shell page hands to the client.
 */
public enum BooleanStartConfigurationField {
  USER_MAY_CHAT,
  /** Chats open in the Opticon chat instead of the chat app (HostPropertiesBean). */
  CHAT_OPTICON_ENABLED
}
