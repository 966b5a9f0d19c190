/*
 * Wraps a user group as a USER_GROUP change, timestamped with the group's modify date; app-version
 * thresholds come from ChangeType.USER_GROUP.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A changed userGroup.
 */
@ParametersAreNonnullByDefault
public class ChangeUpdateUserGroup extends Change {
	private final UserGroup _item;

	public ChangeUpdateUserGroup(final UserGroup userGroup) {
		super(ChangeType.USER_GROUP, userGroup.getModifyDate());
		_item = userGroup;
	}

	@Nonnull
	public UserGroup getItem() {
		return _item;
	}
}
