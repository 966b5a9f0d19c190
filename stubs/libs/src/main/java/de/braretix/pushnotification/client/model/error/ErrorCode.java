/*
 * Stand-in for the outside client library de.braretix.pushnotification.client (not served by any
 * registry): written from its callers (002_chat mobile/util/JunoUtils.kt).
 */
package de.braretix.pushnotification.client.model.error;

/**
 * Why the Juno push gateway refused a request.
 */
public enum ErrorCode {
    LICENSE_INVALID,
    LICENSE_EXPIRED,
    INTERNAL
}
