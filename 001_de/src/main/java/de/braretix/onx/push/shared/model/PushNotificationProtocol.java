package de.braretix.onx.push.shared.model;

/**
 * How a device gets its push notifications: Firebase (Android) or APNs (iOS).
 */
public enum PushNotificationProtocol {
  /**
   * Stored by name in push_target_app.protocol; renaming breaks stored rows.
   */
  FCM,
  APNS
}
