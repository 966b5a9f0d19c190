/*
 * Adds a strict accessor for the caller's person id to the check context: getUserId reads the id
 * that may be absent and turns its absence into a PermissionDeniedException. A service that needs
 * a signed-in caller can call it first and so stop an anonymous one before doing any work.
 */
package de.braretix.onx.authorization.business;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;

/**
 * The authorization context of a request; for a signed-in person it names them.
 */
@ParametersAreNonnullByDefault
public class AuthorizationContext extends AuthorizationCheckContext {

  public AuthorizationContext(@Nullable final PersonId userId, @Nullable final TenantId tenantId, final String locale,
      final boolean administrator) {
    super(userId, tenantId, locale, administrator);
  }

  public AuthorizationContext(@Nullable final PersonId userId, @Nullable final TenantId tenantId, final String locale,
      final boolean administrator, @Nullable final RoleResolver roleResolver) {
    super(userId, tenantId, locale, administrator, roleResolver);
  }

  /**
   * @throws PermissionDeniedException for an anonymous caller
   */
  @Nonnull
  public PersonId getUserId() {
    final PersonId userId = getUserIdOrNull();
    // Null stands for an anonymous caller, such as the contexts built with a null user id; because
    // of this throw, callers never receive null from this method.
    if (userId == null) {
      throw new PermissionDeniedException("not signed in");
    }
    return userId;
  }
}
