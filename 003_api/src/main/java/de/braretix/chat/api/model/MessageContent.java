/*
 * Carries the content fields of a chat message, without a creation time or an attachment. Jackson
 * builds it from JSON through the annotated constructor.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Unknown properties are skipped, so a full message document that also has createDate or
 * attachment still parses into this narrower type, and the extra fields are dropped.
 */
@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageContent {
	private final String _id;
	private final MessageType _type;
	private final String _chatId;
	private final String _authorId;
	private final String _text;

	/**
	 * id, type, chatId and authorId are declared required; text is optional and becomes null when
	 * missing.
	 */
	@JsonCreator
	public MessageContent(@JsonProperty(value = "id", required = true) final String id,
	                      @JsonProperty(value = "type", required = true) final MessageType type,
	                      @JsonProperty(value = "chatId", required = true) final String chatId,
	                      @JsonProperty(value = "authorId", required = true) final String authorId,
	                      @Nullable @JsonProperty("text") final String text) {
		_id = id;
		_type = type;
		_chatId = chatId;
		_authorId = authorId;
		_text = text;
	}

	@Nonnull
	public String getId() {
		return _id;
	}

	@Nonnull
	public MessageType getType() {
		return _type;
	}

	@Nonnull
	public String getChatId() {
		return _chatId;
	}

	@Nonnull
	public String getAuthorId() {
		return _authorId;
	}

	/**
	 * May return null when the source had no text, just like Message.getText.
	 */
	@CheckForNull
	public String getText() {
		return _text;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("id", _id)
		                  .add("type", _type)
		                  .add("chatId", _chatId)
		                  .add("authorId", _authorId)
		                  .add("text", _text)
		                  .toString();
	}
}
