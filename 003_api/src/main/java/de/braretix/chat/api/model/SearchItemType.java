/*
 * Maps the two kinds of search hit onto the item type strings used by the people search, and back
 * again.
 */
package de.braretix.chat.api.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public enum SearchItemType {

    USER(PeopleItemType.PROFILE), USER_GROUP(PeopleItemType.USER_GROUP);

    /**
     * Holding the strings in a nested class lets the enum constants use them as constructor
     * arguments and lets the switch use them as case labels.
     */
    private static final class PeopleItemType {
        static final String PROFILE = "PROFILE";
        static final String USER_GROUP = "USER_GROUP";
    }

    private final String _peopleItemType;

    SearchItemType(final String peopleItemType) {
        _peopleItemType = peopleItemType;
    }

    @Nonnull
    public String getPeopleItemType() {
        return _peopleItemType;
    }

    @CheckForNull
    public static SearchItemType fromPeopleItemType(final String peopleType) {
        // A null peopleType throws NullPointerException from the string switch instead of
        // returning null.
        switch (peopleType) {
            case PeopleItemType.PROFILE:
                return SearchItemType.USER;
            case PeopleItemType.USER_GROUP:
                return SearchItemType.USER_GROUP;
            default:
                return null;
        }
    }
}
