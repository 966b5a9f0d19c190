/*
 * Groups a list of messages with one chat and a set of User objects. The JSON properties items,
 * chat and authors are bound to the constructor parameters by name.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class MessageList {
	private final List<Message> _items;
	private final Chat _chat;
	/**
	 * User defines no equals or hashCode, so this set tells authors apart by instance, not by id.
	 */
	private final Set<User> _authors;

	public MessageList(@JsonProperty("items") final List<Message> items,
	                   @JsonProperty("chat") final Chat chat,
	                   @JsonProperty("authors") final Set<User> authors) {
		_items = items;
		_chat = chat;
		_authors = authors;
	}

	@Nonnull
	public List<Message> getItems() {
		return _items;
	}

	@Nonnull
	public Set<User> getAuthors() {
		return _authors;
	}

	@Nonnull
	public Chat getChat() {
		return _chat;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("items", _items)
		                  .add("chat", _chat)
		                  .add("authors", _authors)
		                  .toString();
	}
}
