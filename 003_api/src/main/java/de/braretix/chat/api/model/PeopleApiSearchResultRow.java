/*
 * Represents one hit from a people search as an id plus a type string, and ignores any further
 * properties the row carries.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeopleApiSearchResultRow {

    private final String _id;
    /**
     * Holds the raw type text. SearchItemType.fromPeopleItemType turns PROFILE into USER and
     * USER_GROUP into USER_GROUP, and gives null for anything else.
     */
    private final String _type;

    /**
     * Neither property is marked required, so a missing one arrives as null.
     */
    @JsonCreator
    public PeopleApiSearchResultRow(@JsonProperty("id") String id,
                                    @JsonProperty("type") String type) {
        _id = id;
        _type = type;
    }

    @Nonnull
    public String getId() {
        return _id;
    }

    @Nonnull
    public String getType() {
        return _type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("type", _type)
                .toString();
    }
}
