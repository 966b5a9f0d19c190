/*
 * Tells whether the caller muted one chat; Jackson binds it from a body that must name chatId and
 * muted.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The caller's settings of a chat: whether it is muted.
 */
@ParametersAreNonnullByDefault
public class ChatSettings {
	private final String _chatId;
	private final boolean _muted;
	private final DateTime _modifyDate;

	@JsonCreator
	public ChatSettings(@JsonProperty(value = "chatId", required = true) final String chatId,
	                    @JsonProperty(value = "muted", required = true) final boolean muted,
	                    @Nullable @JsonProperty("modifyDate") final DateTime modifyDate) {
		_chatId = chatId;
		_muted = muted;
		// A body without modifyDate is stamped with the server's current time at binding, and that
		// time then dates the CHAT_SETTINGS change built from it.
		_modifyDate = modifyDate == null ? DateTime.now() : modifyDate;
	}

	@Nonnull
	public String getChatId() {
		return _chatId;
	}

	public boolean isMuted() {
		return _muted;
	}

	@Nonnull
	public DateTime getModifyDate() {
		return _modifyDate;
	}
}
