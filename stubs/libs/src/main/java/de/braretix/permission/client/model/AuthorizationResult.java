/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat authorization/AuthorizationContext).
 */
package de.braretix.permission.client.model;

/**
 * The answer of the permission service for one item role: held, the item is unknown, or not held.
 */
public enum AuthorizationResult {
    OK,
    NOT_FOUND,
    NOT_ALLOWED
}
