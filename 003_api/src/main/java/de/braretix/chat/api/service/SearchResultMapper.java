/*
 * Converts a people-search result into the API's search result by resolving row ids to user and
 * group objects. It first collects the distinct ids of each type, loads them with one call per
 * type through the user and group services, and indexes the returned objects by id. Rows are then
 * mapped in their original order, and a row whose type is unknown or whose id the services did not
 * return is dropped. For example, rows user u1, group g1, user u2, where only u1 and g1 are
 * returned, give two items: u1, then g1.
 */
package de.braretix.chat.api.service;

import com.google.common.base.Functions;

import de.braretix.chat.api.model.PeopleApiSearchResult;
import de.braretix.chat.api.model.PeopleApiSearchResultRow;
import de.braretix.chat.api.model.SearchItemType;
import de.braretix.chat.api.model.SearchResult;
import de.braretix.chat.api.model.SearchResultItem;
import de.braretix.chat.api.model.User;
import de.braretix.chat.api.model.UserGroup;
import de.braretix.chat.api.model.UserGroupSearchResultItem;
import de.braretix.chat.api.model.UserSearchResultItem;
import de.braretix.onx.authorization.business.AuthorizationContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class SearchResultMapper {

  private final UserService _userService;

  private final UserGroupService _userGroupService;

  public SearchResultMapper(
      UserService userService,
      UserGroupService userGroupService
  ) {
    _userService = userService;
    _userGroupService = userGroupService;
  }

  @Nonnull
  public SearchResult toSearchResult(PeopleApiSearchResult peopleSearchResult, AuthorizationContext authContext) {
    final Map<String, User> users = users(peopleSearchResult, authContext);
    final Map<String, UserGroup> userGroups = userGroups(peopleSearchResult, authContext);
    final List<SearchResultItem<?>> searchResultItems = peopleSearchResult.getRows()
        .stream()
        .map(row -> toSearchResultItem(row, users, userGroups))
        .filter(Objects::nonNull) // ignore rows of unknown item types or without a matching entity
        .collect(Collectors.toList());
    return new SearchResult(searchResultItems);
  }

  @CheckForNull
  private SearchResultItem<?> toSearchResultItem(
      PeopleApiSearchResultRow row, Map<String, User> users, Map<String, UserGroup> userGroups
  ) {
    // A null item type is treated as unknown, and such a row yields no item.
    final SearchItemType itemType = SearchItemType.fromPeopleItemType(row.getType());
    if (itemType == null) {
      return null;
    }

    switch (itemType) {
      case USER:
        final User user = users.get(row.getId());
        return user != null ? new UserSearchResultItem(user) : null;
      case USER_GROUP:
        final UserGroup userGroup = userGroups.get(row.getId());
        return userGroup != null ? new UserGroupSearchResultItem(userGroup) : null;
      default:
        // Types other than user and group, if any, are skipped like unknown ones.
        return null;
    }
  }

  @Nonnull
  private Map<String, User> users(PeopleApiSearchResult peopleSearchResult, AuthorizationContext authContext) {
    final Set<String> userIds = ids(peopleSearchResult, SearchItemType.USER);
    // toUnmodifiableMap throws IllegalStateException if the service returns two users with the
    // same id, and NullPointerException on a null id.
    return _userService.users(authContext, userIds)
        .stream()
        .collect(Collectors.toUnmodifiableMap(User::getId, Functions.identity()));
  }

  @Nonnull
  private Map<String, UserGroup> userGroups(
      PeopleApiSearchResult peopleSearchResult, AuthorizationContext authContext
  ) {
    final Set<String> userGroupIds = ids(peopleSearchResult, SearchItemType.USER_GROUP);
    return _userGroupService.userGroups(authContext, userGroupIds)
        .stream()
        .collect(Collectors.toUnmodifiableMap(UserGroup::getId, Functions.identity()));
  }

  @Nonnull
  private Set<String> ids(PeopleApiSearchResult peopleSearchResult, SearchItemType type) {
    // Collecting into a set removes repeated ids, so a user listed in several rows is requested
    // once yet still produces one item per row.
    return peopleSearchResult.getRows()
        .stream()
        .filter(row -> row.getType().equals(type.getPeopleItemType()))
        .map(PeopleApiSearchResultRow::getId)
        .collect(Collectors.toUnmodifiableSet());
  }
}
