/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat model/*Id.kt, PermissionRole, AuthorizationContext,
 * SolrIndexService).
 */
package de.braretix.permission.client.model;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A role of the permission service: an action on an item (the right itself), or one that a party
 * holds: a tenant's members, a user group's members, a single profile. Its string form, which is
 * also its JSON, is "TYPE#value", e.g. "PROFILE#42" or "ITEM#READ@CHAT,&lt;uuid&gt;"; it has no
 * blank or colon, so it can stand as a term in a search query.
 */
@ParametersAreNonnullByDefault
public final class Role {

    private static final String ITEM = "ITEM";
    private static final String TENANT = "TENANT";
    private static final String USER_GROUP = "USER_GROUP";
    private static final String PROFILE = "PROFILE";

    private final String _type;
    private final String _value;

    private Role(String type, String value) {
        if (value.isBlank() || value.contains(" ") || value.contains(":")) {
            throw new IllegalArgumentException("Not a role value: '" + value + "'");
        }
        _type = type;
        _value = value;
    }

    /**
     * The right to do the action on the item.
     */
    @Nonnull
    public static Role itemRole(String action, String itemId) {
        if (action.contains("@")) {
            throw new IllegalArgumentException("Not an action: '" + action + "'");
        }
        return new Role(ITEM, action + "@" + itemId);
    }

    @Nonnull
    public static Role tenantRole(UUID tenantId) {
        return new Role(TENANT, tenantId.toString());
    }

    @Nonnull
    public static Role userGroupRole(UUID userGroupId) {
        return new Role(USER_GROUP, userGroupId.toString());
    }

    @Nonnull
    public static Role profileRole(Long profileId) {
        return new Role(PROFILE, profileId.toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Role && _type.equals(((Role) other)._type) && _value.equals(((Role) other)._value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_type, _value);
    }

    @JsonValue
    @Nonnull
    @Override
    public String toString() {
        return _type + "#" + _value;
    }

}
