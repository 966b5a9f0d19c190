/*
 * Wraps a user as a USER change, with the user's modify date passed unchanged to Change as the
 * timestamp.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A changed user.
 */
@ParametersAreNonnullByDefault
public class ChangeUpdateUser extends Change {
	private final User _item;

	public ChangeUpdateUser(final User user) {
		super(ChangeType.USER, user.getModifyDate());
		_item = user;
	}

	@Nonnull
	public User getItem() {
		return _item;
	}
}
