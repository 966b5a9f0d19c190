package de.braretix.onx.common.presentation.shared.config;

/**
 * The switches of the start configuration that the shell page hands to the client.
 */
public enum BooleanStartConfigurationField {
  USER_MAY_CHAT
}
