package de.braretix.onx.push.shared.model;

/**
 * The mobile apps that register for push notifications.
 */
public enum PushAppName {
  /**
   * Stored by name in push_target_app.app_name; renaming breaks stored rows.
   */
  CHAT
}
