package de.braretix.onx.common.presentation.shared.config;

/**
 * The text fields of the start configuration that the shell page hands to the client.
 */
public enum StringStartConfigurationField {
  /**
   * These three are plain texts. LEARN_TO_RANK and DURATION_ENTITY_TYPES below need parsing by
   * their readers.
   */
  IMAGE_SERVER_URL,
  PAGE_TITLE_SUFFIX,
  PLATFORM_VERSION,
  /** The customer's own script (custom.js), run by the client. */
  CUSTOMER_JAVA_SCRIPT,
  /** ENABLED or DISABLED: the search's learn-to-rank (HostPropertiesBean). */
  LEARN_TO_RANK,
  /** The entity types whose entities have a duration, comma-separated (HostPropertiesBean). */
  DURATION_ENTITY_TYPES
}
