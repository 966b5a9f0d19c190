/*
 * Lists the states a user account can be in, from active to deleted.
 */
package de.braretix.chat.api.model;

public enum UserState {
    ACTIVE,
	BLOCKED,
	DEACTIVATED,
	DEACTIVATED_BLOCKED,
	DELETED
}
