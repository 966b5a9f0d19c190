/*
 * Resolves string group ids into chat API user groups for the current user and can add the
 * tenant's all-users group to a set of ids. userGroups converts the ids once, loads the groups,
 * and computes the readable and member id sets in two batched backend calls. Each loaded group is
 * then mapped by UserGroupMapper against those shared sets.
 */
package de.braretix.chat.api.service;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.google.common.collect.ImmutableSet;

import de.braretix.chat.api.model.UserGroup;
import de.braretix.chat.api.service.util.Ids;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.message.model.ChatUserGroupMode;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ChatRestApiUserGroupService")
@ParametersAreNonnullByDefault
public class UserGroupService {

  private final de.braretix.onx.usergroup.business.impl.UserGroupService _userGroupService;
  private final Settings _settings;
  private final UserGroupMapper _mapper;

  @Autowired
  public UserGroupService(
      final de.braretix.onx.usergroup.business.impl.UserGroupService userGroupService,
      final Settings settings,
      final UserGroupMapper mapper) {
    _userGroupService = userGroupService;
    _settings = settings;
    _mapper = mapper;
  }

  @Nonnull
  public List<UserGroup> userGroups(
      final AuthorizationContext authCtx, final Set<String> ids) {
    // An empty request returns at once and makes no backend calls.
    if (ids.isEmpty()) {
      return Collections.emptyList();
    }

    // Collecting into a set collapses duplicate ids.
    final Set<UserGroupId> userGroupIds =
        ids.stream().map(Ids::userGroupIdFromString).collect(Collectors.toSet());
    // The result list has one entry per value of this map, so its length follows what the backend
    // returned, not how many ids were asked for.
    final Map<UserGroupId, de.braretix.onx.usergroup.model.UserGroup> userGroups =
        _userGroupService.getUserGroupsByIds(ImmutableSet.copyOf(userGroupIds));
    // Both filters use the same id set and the caller's user id, and each runs once for the whole
    // batch.
    final Set<UserGroupId> readableUserGroupIds =
        _userGroupService.filterUserGroupsWithRoleRead(userGroupIds, authCtx.getUserId());
    final Set<UserGroupId> memberUserGroupIds =
        _userGroupService.filterUserGroupsByMembership(userGroupIds, authCtx.getUserId());
    // The list order follows the map's value iteration order, not the input order.
    return userGroups
        .values()
        .stream()
        .map(userGroup -> _mapper.toUserGroup(authCtx, userGroup, readableUserGroupIds, memberUserGroupIds))
        .collect(Collectors.toList());
  }

  /**
   * Adds the allUsersGroupId to the list of userGroupIds if all users groups are enabled and the all users groupId is not null.
   */
  @Nonnull
  public Set<String> addAllUsersGroupIdIfApplicable(final AuthorizationContext authCtx, final Set<String> userGroupIds) {
    // In any mode other than ALL_USER_GROUPS, the same input instance is returned untouched.
    if (_settings.getChatUserGroupMode() != ChatUserGroupMode.ALL_USER_GROUPS) {
      return userGroupIds;
    }

    String allUsersUserGroupId = getAllUsersUserGroupId(authCtx);
    // The input set is never modified. It comes back as-is when the tenant has no all-users group
    // or already contains its id. Otherwise a copy is extended; for example, with {"a"} and an
    // all-users id "x" the result is {"a", "x"}.
    if (allUsersUserGroupId == null || userGroupIds.contains(allUsersUserGroupId)) {
      return userGroupIds;
    }

    HashSet<String> userGroupIdsWithAllUsersGroup = new HashSet<>(userGroupIds);
    userGroupIdsWithAllUsersGroup.add(allUsersUserGroupId);
    return userGroupIdsWithAllUsersGroup;
  }
  
  @CheckForNull
  private String getAllUsersUserGroupId(final AuthorizationContext authCtx) {
    // The all-users group is looked up by the caller's tenant on every call; nothing is cached.
    final de.braretix.onx.usergroup.model.UserGroup allUsersGroup = _userGroupService.getAllUsersGroup(authCtx.getTenantId());
    return allUsersGroup == null ? null : Ids.userGroupIdToString(allUsersGroup.getGroupId());
  }
}
