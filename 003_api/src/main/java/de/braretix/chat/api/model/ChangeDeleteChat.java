package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A chat that the caller left (or was removed from, or that was deleted).
 */
@ParametersAreNonnullByDefault
public class ChangeDeleteChat extends Change {
	private final String _chatId;

	/**
	 * Only the id is carried, not the chat, and the caller supplies the time.
	 */
	public ChangeDeleteChat(final String chatId, final DateTime timestamp) {
		super(ChangeType.DELETE_CHAT, timestamp);
		_chatId = chatId;
	}

	@Nonnull
	public String getChatId() {
		return _chatId;
	}
}
