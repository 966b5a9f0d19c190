/*
 * Wraps a list of search hits of mixed kinds. The wildcard lets user and user group items sit in
 * one list, and each item reports its kind through getType.
 */
package de.braretix.chat.api.model;

import com.google.common.base.MoreObjects;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchResult {

    private final List<SearchResultItem<?>> _items;

    public SearchResult(List<SearchResultItem<?>> items) {
        _items = items;
    }

    @Nonnull
    public List<SearchResultItem<?>> getItems() {
        return _items;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("items", _items)
                .toString();
    }
}
