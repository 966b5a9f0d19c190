package de.braretix.onx.authorization.business;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.TenantId;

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

  public AuthorizationCheckContext(@Nullable final PersonId userId, @Nullable final TenantId tenantId,
      final String locale, final boolean administrator) {
    _userId = userId;
    _tenantId = tenantId;
    _locale = locale;
    _administrator = administrator;
  }

  public boolean isAuthenticatedUser() {
    return _userId != null;
  }

  /**
   * @throws PermissionDeniedException for an anonymous caller
   */
  @Nonnull
  public AuthorizationContext asAuthorizationContext() {
    if (_userId == null) {
      throw new PermissionDeniedException("not signed in");
    }
    return new AuthorizationContext(_userId, _tenantId, _locale, _administrator);
  }

  public boolean may(final StaticAction action) {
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
    check(action);
    if (!_administrator && !profileId.asPersonId().equals(_userId)) {
      throw new PermissionDeniedException("not allowed: " + action + " on " + profileId);
    }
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
