/*
 * Bundles a page of chats with the users and user groups they refer to; all three collections are
 * stored as passed, users as a set, chats and groups as ordered lists.
 */
package de.braretix.chat.api.model;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A page of chats with the users and user groups taking part in them.
 */
@ParametersAreNonnullByDefault
public class ChatList {
	private final List<Chat> _items;
	private final Set<User> _participants;
	private final List<UserGroup> _userGroups;

	public ChatList(final List<Chat> items, final Set<User> participants, final List<UserGroup> userGroups) {
		_items = items;
		_participants = participants;
		_userGroups = userGroups;
	}

	@Nonnull
	public List<Chat> getItems() {
		return _items;
	}

	@Nonnull
	public Set<User> getParticipants() {
		return _participants;
	}

	@Nonnull
	public List<UserGroup> getUserGroups() {
		return _userGroups;
	}
}
