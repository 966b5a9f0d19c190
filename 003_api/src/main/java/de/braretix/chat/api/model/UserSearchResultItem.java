/*
 * Presents one User as a search hit of type USER, mirroring UserGroupSearchResultItem.
 */
package de.braretix.chat.api.model;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserSearchResultItem implements SearchResultItem<User> {

    private final User _user;

    public UserSearchResultItem(final User user) {
        _user = user;
    }

    @Override
    @Nonnull
    public SearchItemType getType() {
        return SearchItemType.USER;
    }

    @Override
    @Nonnull
    public User getItem() {
        return _user;
    }

    @Override
    public String toString() {
        // The type is printed next to the item so log lines show which kind of hit they describe.
        return MoreObjects.toStringHelper(this)
                .add("type", getType())
                .add("item", _user)
                .toString();
    }
}
