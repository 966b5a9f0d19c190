/*
 * Wraps chat settings as a CHAT_SETTINGS change dated by their modify date, which ChatSettings
 * sets to the current time when none was given.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * A changed chatSettings.
 */
@ParametersAreNonnullByDefault
public class ChangeUpdateChatSettings extends Change {
	private final ChatSettings _item;

	public ChangeUpdateChatSettings(final ChatSettings chatSettings) {
		super(ChangeType.CHAT_SETTINGS, chatSettings.getModifyDate());
		_item = chatSettings;
	}

	@Nonnull
	public ChatSettings getItem() {
		return _item;
	}
}
