package de.braretix.onx.authorization.business;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * What the caller of a request may do: an anonymous caller nothing, a signed-in person the
 * non-administrative actions on their own profile, an administrator every action.
 */
@ParametersAreNonnullByDefault
public class AuthorizationCheckContext {

  @Nullable
  private final PersonId _userId;
  @Nullable
  private final TenantId _tenantId;
  private final String _locale;
  private final boolean _administrator;
  @Nullable
  private final RoleResolver _roleResolver;

  public AuthorizationCheckContext(@Nullable final PersonId userId, @Nullable final TenantId tenantId,
      final String locale, final boolean administrator) {
    // Without a role resolver, chat checks always deny and filterRoles is always empty.
    this(userId, tenantId, locale, administrator, null);
  }

  public AuthorizationCheckContext(@Nullable final PersonId userId, @Nullable final TenantId tenantId,
      final String locale, final boolean administrator, @Nullable final RoleResolver roleResolver) {
    _userId = userId;
    _tenantId = tenantId;
    _locale = locale;
    _administrator = administrator;
    _roleResolver = roleResolver;
  }

  public boolean isAuthenticatedUser() {
    return _userId != null;
  }

  /**
   * @throws PermissionDeniedException for an anonymous caller
   */
  @Nonnull
  public AuthorizationContext asAuthorizationContext() {
    // An anonymous caller cannot get an AuthorizationContext.
    if (_userId == null) {
      throw new PermissionDeniedException("not signed in");
    }
    return new AuthorizationContext(_userId, _tenantId, _locale, _administrator, _roleResolver);
  }

  public boolean may(final StaticAction action) {
    // False for anonymous callers. Administrators may do every action, others only the
    // non-administrative ones.
    return _userId != null && (_administrator || !action.isAdministrative());
  }

  /**
   * @throws PermissionDeniedException when the caller may not do the action
   */
  public void check(final StaticAction action) {
    if (!may(action)) {
      throw new PermissionDeniedException("not allowed: " + action);
    }
  }

  /**
   * @throws PermissionDeniedException when the caller may not do the action on that profile
   */
  public void check(final ProfileId profileId, final StaticAction action) {
    // The action is checked first, so an anonymous caller is denied before the profile is
    // compared.
    check(action);
    // Administrators may act on any profile. Others may act only on the profile whose person id is
    // their own.
    if (!_administrator && !profileId.asPersonId().equals(_userId)) {
      throw new PermissionDeniedException("not allowed: " + action + " on " + profileId);
    }
  }

  /**
   * @throws PermissionDeniedException when the caller may not do the action in that chat, which
   *           they must take part in
   */
  public void check(final ConversationId conversationId, final StaticAction action) {
    check(action);
    // Unlike the profile check, this one has no exception for administrators: they too must take
    // part in the chat.
    if (_roleResolver == null || !_roleResolver.isParticipant(conversationId, _userId)) {
      throw new PermissionDeniedException("not allowed: " + action + " on " + conversationId);
    }
  }

  public boolean may(final ProfileReadRole role) {
    // True only when the resolver lists the role's profile as readable in the caller's tenant.
    return filterRoles(ImmutableSet.of(role)).contains(role.getProfileId());
  }

  /** The profiles of those roles that the caller holds: the readable ones of the caller's tenant. */
  @Nonnull
  public Set<ProfileId> filterRoles(final ImmutableSet<ProfileReadRole> roles) {
    // If the user, the tenant or the resolver is missing, the set is empty, so may(role) is false.
    if (_userId == null || _tenantId == null || _roleResolver == null) {
      return ImmutableSet.of();
    }
    return _roleResolver.readableProfiles(_tenantId,
        roles.stream().map(ProfileReadRole::getProfileId).collect(ImmutableSet.toImmutableSet()));
  }

  @CheckForNull
  protected PersonId getUserIdOrNull() {
    return _userId;
  }

  @CheckForNull
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Nonnull
  public String getLocale() {
    return _locale;
  }

  protected boolean isAdministrator() {
    return _administrator;
  }
}
