/*
 * Stand-in for the outside client library de.braretix.pushnotification.client (not served by any
 * registry): written from its callers (002_chat mobile/util/JunoUtils.kt).
 */
package de.braretix.pushnotification.client.model;

/**
 * What became of one push notification sent through the Juno push gateway.
 */
public enum PushNotificationResult {
    /** Accepted by APNs/FCM. */
    SUCCESS,
    /** APNs/FCM do not know the device token any more; it should be dropped. */
    INVALID_TOKEN,
    /** Not delivered, for any other reason; sending it again may work. */
    FAILED
}
