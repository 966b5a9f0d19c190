package de.braretix.onx.person.shared.model;

/**
 * The e-mail notifications a person chose.
 */
public interface EmailNotificationSettings {

  /** Whether the person gets mails of the notifications that concern them. */
  boolean isEmailNotificationConcernMe();

  /** Whether the person gets mails of the chat messages they missed. */
  boolean isChatEmailNotificationEnabled();
}
