/*
 * Builds chat API users from person records or from search suggestions. Single lookups check a
 * ProfileReadRole for the id, while batch lookups filter all roles in one call. The resulting flag
 * decides whether the person's own image is exposed, and it is carried in the returned User.
 * Free-text search goes through SearchService.suggest, restricted to non-blocked chat user
 * profiles sorted alphabetically. Image update and delete act on the caller's own profile, return
 * the reloaded user, and wrap checked failures in InternalServerException.
 */
package de.braretix.chat.api.service;

import com.ellebex.toro.common.shared.util.ImageUrlUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import de.braretix.chat.api.model.ImageId;
import de.braretix.chat.api.model.User;
import de.braretix.chat.api.model.exception.InternalServerException;
import de.braretix.chat.api.service.util.Ids;
import de.braretix.chat.api.util.Users;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.ProfileReadRole;
import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.ValidatableException;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.person.shared.i18n.ProfileConstants;
import de.braretix.onx.profile.business.ProfileService;
import de.braretix.onx.searchnew.business.SearchService;
import de.braretix.onx.searchnew.shared.model.BlockSubFilter;
import de.braretix.onx.searchnew.shared.model.ChatUserSubFilter;
import de.braretix.onx.searchnew.shared.model.PersonSuggest;
import de.braretix.onx.searchnew.shared.model.SortType;
import de.braretix.onx.searchnew.shared.model.StaticFilterType;
import de.braretix.onx.searchnew.shared.model.SuggestModel;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@ParametersAreNonnullByDefault
public class UserServiceImpl implements UserService {

  private final PersonService _personService;
  private final ProfileService _profileService;
  private final SearchService _searchService;
  private final I18nService _i18nService;

  @Autowired
  public UserServiceImpl(
      final PersonService personService,
      final ProfileService profileService,
      final SearchService searchService,
      final I18nService i18nService) {
    _personService = personService;
    _profileService = profileService;
    _searchService = searchService;
    _i18nService = i18nService;
  }

  @Override
  public User user(final AuthorizationContext authCtx, final String id) {
    // The person is loaded whether or not the role is granted; without it the user still comes
    // back, but with no personal image and the flag set to false.
    final boolean allowedToSeeProfile = authCtx.may(ProfileReadRole.of(Ids.profileId(id)));
    return user(id, allowedToSeeProfile, authCtx.getLocale());
  }

  @Override
  @Nonnull
  public Set<User> users(AuthorizationContext authCtx, Set<String> ids) {
    final Map<PersonId, DBPerson> personsByIds =
        _personService.getPersonsByIds(Ids.personIds(ids));
    // A single filterRoles call covers every loaded person. The granted profile ids are converted
    // back to person ids so each person can be checked with contains.
    final Set<PersonId> allowedPersonIds =
        authCtx
            .filterRoles(
                personsByIds
                    .keySet()
                    .stream()
                    .map(ProfileReadRole::of)
                    .collect(ImmutableSet.toImmutableSet()))
            .stream()
            .map(ProfileId::asPersonId)
            .collect(Collectors.toSet());
    // One i18n proxy in the caller's locale is shared by every person in the batch.
    final ProfileConstants i18n = _i18nService.createProxy(ProfileConstants.class, authCtx.getLocale());
    return personsByIds
        .values()
        .stream()
        .map(
            person ->
                toUser(person, allowedPersonIds.contains(person.getId()), i18n))
        .collect(Collectors.toSet());
  }

  @Override
  @Nonnull
  public List<User> users(
      final AuthorizationContext authCtx, final String filter, final int offset, final int limit) {
    // suggest may return other model kinds, and only PersonSuggest items are kept. Because this
    // filter runs after offset and limit, a page can hold fewer users than limit.
    return suggestUsers(authCtx, filter, offset, limit)
        .stream()
        .filter(item -> item instanceof PersonSuggest)
        .map(item -> (PersonSuggest) item)
        .map(UserServiceImpl::toUser)
        .collect(Collectors.toList());
  }

  @Override
  @Nonnull
  public User updateImage(AuthorizationContext authCtx, MultipartFile image) {
    try {
      // The image is saved on the caller's own profile. The reload below goes through
      // user(authCtx, ...), so the returned User reflects the new image under the normal
      // permission check.
      _profileService.saveProfileImage(authCtx.getUserId().asProfileId(), image, authCtx);
      final String userId = Ids.userId(authCtx.getUserId());
      return user(authCtx, userId);
    } catch (IOException e) {
      // The checked IOException is rethrown unchecked, with the cause kept.
      throw new InternalServerException("Error updating profile image", e);
    }
  }

  @Override
  @Nonnull
  public User deleteImage(AuthorizationContext authCtx) {
    try {
      _profileService.deleteProfileImage(authCtx.getUserId().asProfileId(), authCtx);
      final String userId = Ids.userId(authCtx.getUserId());
      return user(authCtx, userId);
    } catch (IOException | ValidatableException e) {
      throw new InternalServerException("Error deleting profile image", e);
    }
  }

  @Nonnull
  private User user(final String id, final boolean allowedToSeeProfile, final String locale) {
    final PersonId personId = Ids.personId(id);
    // Goes through getPersonByIdNotNull, so the result is always handed on as a non-null person.
    final DBPerson person = _personService.getPersonByIdNotNull(personId);
    final ProfileConstants i18n = _i18nService.createProxy(ProfileConstants.class, locale);
    return toUser(person, allowedToSeeProfile, i18n);
  }

  @Nonnull
  private List<SuggestModel<?, ?>> suggestUsers(
      final AuthorizationContext authCtx, final String filter, final int offset, final int limit) {
    // The request is limited to profiles that are both non-blocked and chat users, sorted
    // alphabetically, with the caller's offset and limit passed straight through.
    return _searchService
        .suggest(
            filter,
            null,
            ImmutableSet.of(StaticFilterType.PROFILES),
            SortType.ALPHABETICAL,
            ImmutableSet.of(BlockSubFilter.NON_BLOCKED, ChatUserSubFilter.CHAT_USER),
            offset,
            limit,
            authCtx)
        .getResults();
  }

  @Nonnull
  private static User toUser(final DBPerson person, final boolean allowedToSeeProfile, final ProfileConstants i18n) {
    // Without read permission the image is passed as null, leaving the choice of image to
    // ImageUrlUtil.imageOrDefault.
    final String image = allowedToSeeProfile ? person.getImage() : null;
    // Deleted persons get the localized deleted-user label instead of their full name.
    final String name = person.isDeleted() ? i18n.deletedUser() : person.getFullName();
    // The java.util.Date modify date from the person is wrapped in a Joda DateTime.
    return new User(
        Ids.userId(person.getId()),
        name,
        new ImageId(ImageUrlUtil.imageOrDefault(image)),
        Users.userState(person.isActive(), person.isBlocked(), person.isDeleted()),
        allowedToSeeProfile,
        new DateTime(person.getModifyDate()));
  }

  @Nonnull
  private static User toUser(final PersonSuggest model) {
    // Guava's checkNotNull throws NullPointerException with this message, so one suggestion
    // without a modify date fails the whole search call.
    final Date modifyDate =
        Preconditions.checkNotNull(model.getModifyDate(), "PersonSuggest.modifyDate == null");
    // Search results are always marked readable and never deleted, because false is passed for the
    // deleted state.
    return new User(
        Ids.userId(model.getId()),
        model.getName(),
        new ImageId(ImageUrlUtil.imageOrDefault(model.getLogo())),
        Users.userState(model.isActive(), model.isBlocked(), false),
        true,
        new DateTime(modifyDate));
  }
}
