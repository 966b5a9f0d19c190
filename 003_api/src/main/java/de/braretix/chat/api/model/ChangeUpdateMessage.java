/*
 * Wraps a message as a MESSAGE change, with the message's create date passed unchanged to Change
 * as the timestamp.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A changed message.
 */
@ParametersAreNonnullByDefault
public class ChangeUpdateMessage extends Change {
	private final Message _item;

	public ChangeUpdateMessage(final Message message) {
		super(ChangeType.MESSAGE, message.getCreateDate());
		_item = message;
	}

	@Nonnull
	public Message getItem() {
		return _item;
	}
}
