package de.braretix.onx.common.presentation.client;

/**
 * Information about the signed-in user.
 */
public class UserInfo {
}
