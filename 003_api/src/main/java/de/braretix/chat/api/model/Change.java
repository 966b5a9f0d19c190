package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * One change of the sync: its kind, when it happened, and what changed.
 */
@ParametersAreNonnullByDefault
public abstract class Change {
	private final ChangeType _type;
	private final DateTime _timestamp;

	/**
	 * Each subclass fixes the type and takes the timestamp from its own item.
	 */
	protected Change(final ChangeType type, final DateTime timestamp) {
		_type = type;
		_timestamp = timestamp;
	}

	@Nonnull
	public ChangeType getType() {
		return _type;
	}

	@Nonnull
	public DateTime getTimestamp() {
		return _timestamp;
	}
}
