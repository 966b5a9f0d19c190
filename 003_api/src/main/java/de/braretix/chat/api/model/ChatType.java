package de.braretix.chat.api.model;

/**
 * The kinds of chats; the names are those of the web app's conversation types.
 */
public enum ChatType {
	/**
	 * Renaming a constant breaks its match with the web app's type names.
	 */
	ONE_ON_ONE,
	MULTI_USER_CHAT
}
