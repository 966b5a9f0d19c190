/*
 * Request body naming a message by id and the type to give it; Jackson rejects a body that lacks
 * either field, because both creator properties are required.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A change of a message's type; only deleting a message is one.
 */
@ParametersAreNonnullByDefault
public class MessageTypeUpdate {
	private final String _id;
	private final MessageType _type;

	@JsonCreator
	public MessageTypeUpdate(@JsonProperty(value = "id", required = true) final String id,
	                         @JsonProperty(value = "type", required = true) final MessageType type) {
		_id = id;
		_type = type;
	}

	@Nonnull
	public String getId() {
		return _id;
	}

	@Nonnull
	public MessageType getType() {
		return _type;
	}
}
