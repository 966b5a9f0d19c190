/*
 * Describes one user as an immutable value that Jackson builds through the annotated constructor
 * and writes back through the getters. The image is referenced by an ImageId, which travels as a
 * plain string.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class User {
	private final String _id;
	private final String _name;
	private final ImageId _imageId;
	private final UserState _state;
	private final boolean _chattable;
	private final DateTime _modifyDate;

	/**
	 * Every property except chattable is declared required. chattable may be missing, and because
	 * it is a primitive it then defaults to false.
	 */
	@JsonCreator
	public User(@JsonProperty(value = "id", required = true) final String id,
	            @JsonProperty(value = "name", required = true) final String name,
	            @JsonProperty(value = "imageId", required = true) final ImageId imageId,
	            @JsonProperty(value = "state", required = true) final UserState state,
	            @JsonProperty("chattable") final boolean chattable,
	            @JsonProperty(value = "modifyDate", required = true) final DateTime modifyDate) {
		_id = id;
		_name = name;
		_imageId = imageId;
		_state = state;
		_chattable = chattable;
		_modifyDate = modifyDate;
	}

	@Nonnull
	public String getId() {
		return _id;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	@Nonnull
	public ImageId getImageId() {
		return _imageId;
	}

	@Nonnull
	public UserState getState() {
		return _state;
	}

	/**
	 * The is-prefixed getter makes Jackson write this property as chattable, which matches the
	 * constructor name, so the value round-trips.
	 */
	public boolean isChattable() {
		return _chattable;
	}

	@Nonnull
	public DateTime getModifyDate() {
		return _modifyDate;
	}

	/**
	 * User has no equals or hashCode, so two instances with the same id are still distinct in
	 * sets.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("id", _id)
		                  .add("name", _name)
		                  .add("imageId", _imageId)
		                  .add("state", _state)
		                  .add("chattable", _chattable)
		                  .add("modifyDate", _modifyDate)
		                  .toString();
	}
}
