/*
 * Turns a platform user group into the chat API UserGroup seen by one caller. The output holds the
 * id as a string, a name localized for the caller, the all-tenant flag, two caller-specific flags
 * looked up in sets the caller supplies, and the modification time.
 */
package de.braretix.chat.api.service;

import de.braretix.chat.api.model.UserGroup;
import de.braretix.chat.api.service.util.Ids;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.usergroup.model.UserGroupId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ChatApiUserGroupMapper")
@ParametersAreNonnullByDefault
public class UserGroupMapper {

  private final ChatI18nService _chatI18nService;

  @Autowired
  public UserGroupMapper(final ChatI18nService chatI18nService) {
    _chatI18nService = chatI18nService;
  }

  @Nonnull
  public UserGroup toUserGroup(
      final AuthorizationContext authCtx,
      final de.braretix.onx.usergroup.model.UserGroup userGroup,
      final Set<UserGroupId> readableUserGroupIds,
      final Set<UserGroupId> memberUserGroupIds) {
    // The readable and member flags are only membership tests on the precomputed id sets; a group
    // id missing from a set yields false.
    return new UserGroup(
        Ids.userGroupIdToString(userGroup.getGroupId()),
        userGroupName(authCtx.getLocale(), userGroup),
        userGroup.getIsAllTenantUsersGroup(),
        readableUserGroupIds.contains(userGroup.getGroupId()),
        memberUserGroupIds.contains(userGroup.getGroupId()),
        userGroup.getModifiedAt());
  }

  @Nonnull
  public String userGroupName(
      final String locale, final de.braretix.onx.usergroup.model.UserGroup userGroup) {
    // The all-tenant group is shown under a name localized to the given locale by ChatI18nService,
    // not under its stored name.
    return userGroup.getIsAllTenantUsersGroup()
        ? _chatI18nService.allUsersGroup(locale)
        : userGroup.getName();
  }
}
