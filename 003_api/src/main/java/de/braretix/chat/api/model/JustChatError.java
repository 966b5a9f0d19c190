/*
 * Packs an error message into a Spring resource whose bytes are that message rendered as JSON by
 * the supplied ObjectMapper, so the error can be returned wherever a Resource is expected.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.core.io.AbstractResource;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@ParametersAreNonnullByDefault
public class JustChatError extends AbstractResource {
	private final ObjectMapper _objectMapper;
	private final String _message;

	public JustChatError(final ObjectMapper objectMapper, final String message) {
		_objectMapper = objectMapper;
		_message = message;
	}

	@JsonProperty
	@Nonnull
	public String getMessage() {
		return _message;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
		                  .add("message", _message)
		                  .toString();
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Serializes afresh on each call, so every caller gets a new stream starting at position
		// zero.
		return new ByteArrayInputStream(_objectMapper.writeValueAsBytes(this));
	}
}
