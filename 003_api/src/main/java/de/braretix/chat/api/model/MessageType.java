/*
 * Enumerates the kinds of message, from plain text to membership, title and deletion events.
 */
package de.braretix.chat.api.model;

public enum MessageType {
	TEXT,
	ADDED_TO_CHAT,
	REMOVED_FROM_CHAT,
	LEFT_CHAT,
	CHAT_TITLE_CHANGED,
	CHAT_CREATED,
	CHAT_DELETED,
	ATTACHMENT,
	PERSON_DELETED,
	DELETED_MESSAGE,
	USER_GROUP_DELETED
}
