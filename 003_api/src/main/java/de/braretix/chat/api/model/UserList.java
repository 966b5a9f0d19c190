/*
 * Wraps a list of User objects under the JSON property items. The list reference is kept as given,
 * with no copy, sorting or filtering.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserList {
	private final List<User> _items;

	public UserList(@JsonProperty("items") final List<User> items) {
		_items = items;
	}

	@Nonnull
	public List<User> getItems() {
		return _items;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("items", _items)
		                  .toString();
	}
}
