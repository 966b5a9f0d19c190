package de.braretix.chat.api.model;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The changes since the last sync, oldest first, and the token of the next sync.
 */
@ParametersAreNonnullByDefault
public class ChangeList {
	private final List<Change> _items;
	private final ChangeToken _nextToken;

	/**
	 * The list is kept as given, with no copy and no sort, so the caller must pass it oldest
	 * first.
	 */
	public ChangeList(final List<Change> items, final ChangeToken nextToken) {
		_items = items;
		_nextToken = nextToken;
	}

	@Nonnull
	public List<Change> getItems() {
		return _items;
	}

	@Nonnull
	public ChangeToken getNextToken() {
		return _nextToken;
	}
}
