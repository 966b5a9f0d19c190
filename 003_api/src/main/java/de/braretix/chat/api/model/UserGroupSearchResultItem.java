/*
 * Presents one UserGroup as a search hit whose type is always USER_GROUP; it is the counterpart of
 * UserSearchResultItem for users.
 */
package de.braretix.chat.api.model;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupSearchResultItem implements SearchResultItem<UserGroup> {

    private final UserGroup _userGroup;

    public UserGroupSearchResultItem(final UserGroup userGroup) {
        _userGroup = userGroup;
    }

    @Override
    @Nonnull
    public SearchItemType getType() {
        // The type is fixed by the class rather than stored, so it cannot disagree with the
        // wrapped item.
        return SearchItemType.USER_GROUP;
    }

    @Override
    @Nonnull
    public UserGroup getItem() {
        return _userGroup;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", getType())
                .add("item", _userGroup)
                .toString();
    }
}
