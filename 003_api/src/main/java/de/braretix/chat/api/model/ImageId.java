/*
 * Names an image by a single string and maps to and from JSON as that plain string, so a User's
 * imageId is read straight from a text value.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ImageId {
	private final String _id;

	@JsonCreator
	public ImageId(final String id) {
		_id = id;
	}

	@Nonnull
	@JsonValue
	public String getId() {
		return _id;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_id);
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hashCode both rest on the string alone, so equal ids hash alike in sets and
		// maps.
		return this == obj || (obj instanceof ImageId && Objects.equal(_id, ImageId.class.cast(obj)._id));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("id", _id)
		                  .toString();
	}
}
