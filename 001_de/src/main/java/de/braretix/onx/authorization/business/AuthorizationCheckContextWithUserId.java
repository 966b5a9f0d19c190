package de.braretix.onx.authorization.business;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;

/**
 * The authorization context of the caller of a service call; for an anonymous caller it holds no
 * user, so its checks refuse and {@link #getUserId()} throws.
 */
@ParametersAreNonnullByDefault
public class AuthorizationCheckContextWithUserId extends AuthorizationContext {

  /**
   * Without a role resolver; the provider builds anonymous contexts this way.
   */
  public AuthorizationCheckContextWithUserId(@Nullable final PersonId userId, @Nullable final TenantId tenantId,
      final String locale, final boolean administrator) {
    super(userId, tenantId, locale, administrator);
  }

  /**
   * With the resolver that supplies the data behind the profile and chat roles; the provider
   * passes one only for an active person.
   */
  public AuthorizationCheckContextWithUserId(@Nullable final PersonId userId, @Nullable final TenantId tenantId,
      final String locale, final boolean administrator, @Nullable final RoleResolver roleResolver) {
    super(userId, tenantId, locale, administrator, roleResolver);
  }
}
