/*
 * Describes one user group as an immutable value with its name, three flags and modification time.
 * Jackson builds it through the annotated constructor and serializes it through the getters.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class UserGroup {
    private final String _id;
    private final String _name;
    private final boolean _isAllUsersGroup;
    private final boolean _chattable;
    private final boolean _isMember;
    private final DateTime _modifyDate;

    /**
     * Unlike User, every property here is declared required, the booleans included.
     */
    @JsonCreator
    public UserGroup(@JsonProperty(value = "id", required = true) final String id,
                     @JsonProperty(value = "name", required = true) final String name,
                     @JsonProperty(value = "isAllUsersGroup", required = true) final boolean isAllUsersGroup,
                     @JsonProperty(value = "chattable", required = true) final boolean chattable,
                     @JsonProperty(value = "isMember", required = true) final boolean isMember,
                     @JsonProperty(value = "modifyDate", required = true) final DateTime modifyDate) {
        _id = id;
        _name = name;
        _isAllUsersGroup = isAllUsersGroup;
        _chattable = chattable;
        _isMember = isMember;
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

    /**
     * Named getIsAllUsersGroup so that Jackson derives the property name isAllUsersGroup, which
     * matches the constructor. An is-prefixed getter would yield allUsersGroup instead.
     */
    public boolean getIsAllUsersGroup() {
        return _isAllUsersGroup;
    }

    /**
     * Follows the usual is-prefix pattern and yields chattable, which is the name the constructor
     * expects.
     */
    public boolean isChattable() {
        return _chattable;
    }

    /**
     * For the same reason, getIsMember serializes as isMember, whereas isMember() would serialize
     * as member.
     */
    public boolean getIsMember() {
        return _isMember;
    }

    @Nonnull
    public DateTime getModifyDate() {
        return _modifyDate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("name", _name)
                .add("isAllUsersGroup", _isAllUsersGroup)
                .add("chattable", _chattable)
                .add("isMember", _isMember)
                .add("modifyDate", _modifyDate)
                .toString();
    }
}
