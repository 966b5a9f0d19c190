/*
 * Part of the stand-in for the permission service (see PermissionStandIn): what it has read of the
 * items, role assignments and memberships, and the answers to checks drawn from it.
 */
package de.braretix.stubs.services.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Items form a tree (an item inherits the role assignments of its parent); a role assignment gives
 * an action on an item to holders: "PROFILE#42", "TENANT#&lt;uuid&gt;" (every profile of the tenant) or
 * "USER_GROUP#&lt;uuid&gt;" (every member). Which tenant and groups a profile belongs to comes from the
 * people service's topics. The administrator's assignments come from a data file: "items"
 * (item id to parent id) and "roleAssignments" (item id to action to holders) as they stand, and
 * under "everyTenant" the same with "{tenant}" for the uuid of each tenant this state gets to know.
 */
@ParametersAreNonnullByDefault
public final class PermissionState {

    public static final String OK = "OK";
    public static final String NOT_ALLOWED = "NOT_ALLOWED";
    public static final String NOT_FOUND = "NOT_FOUND";

    private static final String TENANT_ITEM = "TENANT,";
    private static final String TENANT_PLACEHOLDER = "{tenant}";

    private final Map<String, String> _parentByItem = new HashMap<>();
    private final Map<String, Map<String, Set<String>>> _holdersByActionByItem = new HashMap<>();
    private final Map<Long, String> _tenantByProfile = new HashMap<>();
    private final Map<Long, Set<String>> _userGroupsByProfile = new HashMap<>();
    private final Set<String> _tenants = new HashSet<>();
    private final List<JsonNode> _everyTenant;

    /**
     * @param administratorData the data files, each {"items", "roleAssignments", "everyTenant"}
     */
    public PermissionState(List<JsonNode> administratorData) {
        _everyTenant = administratorData.stream().map(data -> data.path("everyTenant")).toList();
        administratorData.forEach(data -> apply(data, null));
    }

    public synchronized void putItem(String itemId, @Nullable String parentItemId) {
        _parentByItem.put(itemId, parentItemId);
        learnTenantOf(itemId);
        if (parentItemId != null) {
            learnTenantOf(parentItemId);
        }
    }

    /**
     * The item's role assignments go with it.
     */
    public synchronized void removeItem(String itemId) {
        _parentByItem.remove(itemId);
        _holdersByActionByItem.remove(itemId);
    }

    public synchronized boolean hasItem(String itemId) {
        return _parentByItem.containsKey(itemId);
    }

    /**
     * Replaces all assignments on the item; an action left out is held by nobody.
     */
    public synchronized void putRoleAssignments(String itemId, JsonNode holdersByAction) {
        _holdersByActionByItem.put(itemId, toHoldersByAction(holdersByAction, null));
    }

    public synchronized void removeRoleAssignments(String itemId) {
        _holdersByActionByItem.remove(itemId);
    }

    /**
     * @param tenantId the tenant's uuid, null for a deleted profile
     */
    public synchronized void putProfile(long profileId, @Nullable String tenantId) {
        if (tenantId == null) {
            _tenantByProfile.remove(profileId);
            _userGroupsByProfile.remove(profileId);
            return;
        }
        _tenantByProfile.put(profileId, tenantId);
        learnTenant(tenantId);
    }

    public synchronized void putUserGroupMember(String userGroupId, long profileId, boolean member) {
        final Set<String> userGroups = _userGroupsByProfile.computeIfAbsent(profileId, id -> new HashSet<>());
        if (member) {
            userGroups.add(userGroupId);
        } else {
            userGroups.remove(userGroupId);
        }
    }

    /**
     * @param roles item roles "ITEM#&lt;action&gt;@&lt;itemId&gt;", or party roles such as "TENANT#&lt;uuid&gt;"
     * @return per role: OK when the profile holds it, NOT_FOUND for an unknown item, else NOT_ALLOWED
     */
    @Nonnull
    public synchronized Map<String, String> check(long profileId, List<String> roles) {
        final Map<String, String> results = new LinkedHashMap<>();
        for (String role : roles) {
            results.put(role, check(profileId, role));
        }
        return results;
    }

    private String check(long profileId, String role) {
        if (!role.startsWith("ITEM#")) {
            return holds(profileId, role) ? OK : NOT_ALLOWED;
        }
        final int at = role.indexOf('@');
        if (at < 0) {
            return NOT_FOUND;
        }
        final String action = role.substring("ITEM#".length(), at);
        String itemId = role.substring(at + 1);
        if (!_parentByItem.containsKey(itemId)) {
            return NOT_FOUND;
        }
        final Set<String> visited = new HashSet<>();
        while (itemId != null && visited.add(itemId)) {
            for (String holder : _holdersByActionByItem.getOrDefault(itemId, Map.of()).getOrDefault(action, Set.of())) {
                if (holds(profileId, holder)) {
                    return OK;
                }
            }
            itemId = _parentByItem.get(itemId);
        }
        return NOT_ALLOWED;
    }

    private boolean holds(long profileId, String holder) {
        final int hash = holder.indexOf('#');
        final String value = holder.substring(hash + 1);
        switch (holder.substring(0, Math.max(hash, 0))) {
            case "PROFILE":
                return value.equals(Long.toString(profileId));
            case "TENANT":
                return value.equals(_tenantByProfile.get(profileId));
            case "USER_GROUP":
                return _userGroupsByProfile.getOrDefault(profileId, Set.of()).contains(value);
            default:
                return false;
        }
    }

    private void learnTenantOf(String itemId) {
        if (itemId.startsWith(TENANT_ITEM)) {
            learnTenant(itemId.substring(TENANT_ITEM.length()));
        }
    }

    private void learnTenant(String tenantId) {
        if (_tenants.add(tenantId)) {
            _everyTenant.forEach(data -> apply(data, tenantId));
        }
    }

    /**
     * Adds what is not known yet: what was read from the topics stands.
     */
    private void apply(JsonNode data, @Nullable String tenantId) {
        data.path("items").properties().forEach(item -> {
            final String itemId = fill(item.getKey(), tenantId);
            _parentByItem.putIfAbsent(itemId, item.getValue().isNull() ? null : fill(item.getValue().asText(), tenantId));
            if (tenantId == null) {
                learnTenantOf(itemId);
            }
        });
        data.path("roleAssignments").properties().forEach(assignments -> _holdersByActionByItem.putIfAbsent(
                fill(assignments.getKey(), tenantId), toHoldersByAction(assignments.getValue(), tenantId)));
    }

    private static Map<String, Set<String>> toHoldersByAction(JsonNode holdersByAction, @Nullable String tenantId) {
        final Map<String, Set<String>> result = new HashMap<>();
        holdersByAction.properties().forEach(action -> {
            final Set<String> holders = result.computeIfAbsent(action.getKey(), key -> new HashSet<>());
            action.getValue().forEach(holder -> holders.add(fill(holder.asText(), tenantId)));
        });
        return result;
    }

    private static String fill(String text, @Nullable String tenantId) {
        return tenantId == null ? text : text.replace(TENANT_PLACEHOLDER, tenantId);
    }

}
