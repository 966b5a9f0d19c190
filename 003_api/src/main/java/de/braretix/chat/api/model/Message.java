/*
 * Models one chat message as an immutable value that Jackson builds through the annotated
 * constructor and writes back through the getters, so JSON names match getter names such as chatId
 * and createDate.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class Message {
	private final String _id;
	private final MessageType _type;
	private final String _chatId;
	private final DateTime _createDate;
	private final String _authorId;
	private final String _text;
	private final Attachment _attachment;

	/**
	 * Jackson treats the first five properties as required creator properties. Text and attachment
	 * may be left out of the JSON, and then they stay null.
	 */
	@JsonCreator
	public Message(@JsonProperty(value = "id", required = true) final String id,
	               @JsonProperty(value = "type", required = true) final MessageType type,
	               @JsonProperty(value = "chatId", required = true) final String chatId,
	               @JsonProperty(value = "createDate", required = true) final DateTime createDate,
	               @JsonProperty(value = "authorId", required = true) final String authorId,
	               @Nullable @JsonProperty("text") final String text,
	               @Nullable @JsonProperty("attachment") final Attachment attachment) {
		_id = id;
		_type = type;
		_chatId = chatId;
		_createDate = createDate;
		_authorId = authorId;
		_text = text;
		_attachment = attachment;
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
	public DateTime getCreateDate() {
		return _createDate;
	}

	@Nonnull
	public String getAuthorId() {
		return _authorId;
	}

	/**
	 * Returns null when the JSON had no text, so callers must check before use.
	 */
	@CheckForNull
	public String getText() {
		return _text;
	}

	/**
	 * Null when the JSON carried no attachment; check it before dereferencing.
	 */
	@CheckForNull
	public Attachment getAttachment() {
		return _attachment;
	}

	/**
	 * Lists all seven fields and prints null for an absent text or attachment; it serves logs and
	 * debugging.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("id", _id)
		                  .add("type", _type)
		                  .add("chatId", _chatId)
		                  .add("createDate", _createDate)
		                  .add("authorId", _authorId)
		                  .add("text", _text)
		                  .add("attachment", _attachment)
		                  .toString();
	}
}
