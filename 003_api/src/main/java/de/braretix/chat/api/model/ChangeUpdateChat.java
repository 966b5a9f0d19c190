/*
 * Wraps a chat as a CHAT change, dated by the chat's last message.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A changed chat.
 */
@ParametersAreNonnullByDefault
public class ChangeUpdateChat extends Change {
	private final Chat _item;

	public ChangeUpdateChat(final Chat chat) {
		// A chat with no last message date gets epoch time zero, so the change never has a null
		// timestamp.
		super(ChangeType.CHAT, chat.getLastMessageDate() == null ? new DateTime(0) : chat.getLastMessageDate());
		_item = chat;
	}

	@Nonnull
	public Chat getItem() {
		return _item;
	}
}
