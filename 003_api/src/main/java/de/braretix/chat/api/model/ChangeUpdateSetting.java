/*
 * Wraps a setting as a SETTING change, timestamped with the setting's modify date; its app-version
 * thresholds are those of ChangeType.SETTING.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A changed setting.
 */
@ParametersAreNonnullByDefault
public class ChangeUpdateSetting extends Change {
	private final Setting _item;

	public ChangeUpdateSetting(final Setting setting) {
		super(ChangeType.SETTING, setting.getModifyDate());
		_item = setting;
	}

	@Nonnull
	public Setting getItem() {
		return _item;
	}
}
