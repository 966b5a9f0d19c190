/*
 * Lists the app ids that a caller may open. These are the ids that TenantService gives for the
 * caller's tenant, kept in that order, without the admin app unless the caller may do system
 * administration.
 */
package de.braretix.onx.appswitcher.business;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.google.common.collect.ImmutableList;

import de.braretix.onx.appswitcher.shared.model.AppId;
import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.tenant.business.TenantService;

/**
 * Which apps a person may open: the apps of their tenant; the admin app for administrators only.
 */
@Service
@ParametersAreNonnullByDefault
public class AppConfigService {

  private final TenantService _tenantService;

  @Autowired
  public AppConfigService(final TenantService tenantService) {
    _tenantService = tenantService;
  }

  @Nonnull
  public ImmutableList<AppId> getAvailableAppIds(final AuthorizationContext authCtx) {
    final TenantId tenantId = authCtx.getTenantId();
    // A caller with no tenant gets no apps at all.
    if (tenantId == null) {
      return ImmutableList.of();
    }
    // Asked once for the whole list, not once per app.
    final boolean administrator = authCtx.may(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);
    // The admin app is matched by equals against a new AppId built from CoreApp.ADMIN's simple
    // name.
    return _tenantService.getAppIds(tenantId).stream()
        .filter(appId -> administrator || !appId.equals(CoreApp.ADMIN.getAppId()))
        .collect(ImmutableList.toImmutableList());
  }
}
