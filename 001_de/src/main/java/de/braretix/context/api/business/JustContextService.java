/*
 * Gathers the context bar's view of the caller from the authorization context: the user id, the
 * tenant, the locale, and the app ids that the app config service reports as available for that
 * same context.
 */
package de.braretix.context.api.business;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import de.braretix.context.api.model.JustContext;
import de.braretix.onx.appswitcher.business.AppConfigService;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.container.shared.model.TenantId;

/**
 * Builds the context of the signed-in person for the context bar.
 */
@Service
@ParametersAreNonnullByDefault
public class JustContextService {

  private final AppConfigService _appConfigService;

  @Autowired
  public JustContextService(final AppConfigService appConfigService) {
    _appConfigService = appConfigService;
  }

  @Nonnull
  public JustContext getContext(final AuthorizationContext authCtx) {
    // The tenant may be absent. It then stays null in the built context, which JustContext accepts
    // as a nullable tenant id.
    final TenantId tenantId = authCtx.getTenantId();
    return new JustContext(authCtx.getUserId().getId(), tenantId == null ? null : tenantId.asString(),
        authCtx.getLocale(), _appConfigService.getAvailableAppIds(authCtx));
  }
}
