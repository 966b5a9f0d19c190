/*
 * Picks the theme for the current caller, logged in or not. It follows the caller's tenant to the
 * tenant's theme id and on to the stored theme, falling back to the tenant-design service's legacy
 * theme. Each step is skipped when the step before gave null. So a missing tenant, a tenant
 * without a theme id, or a theme id with no matching row all end in the fallback.
 */
package de.braretix.onx.design.business;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeId;
import de.braretix.onx.tenant.business.TenantService;

/**
 * The theme that the pages of the current caller show. (Its bean name keeps it apart from
 * tenantdesign.ThemeService.)
 */
@Service("designThemeService")
@ParametersAreNonnullByDefault
public class ThemeService {

  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final TenantService _tenantService;
  private final ThemeReadDataService _themeReadDataService;
  private final de.braretix.onx.tenantdesign.ThemeService _tenantThemeService;

  @Autowired
  public ThemeService(final SessionAuthorizationContextProvider authorizationContextProvider,
      final TenantService tenantService, final ThemeReadDataService themeReadDataService,
      final de.braretix.onx.tenantdesign.ThemeService tenantThemeService) {
    _authorizationContextProvider = authorizationContextProvider;
    _tenantService = tenantService;
    _themeReadDataService = themeReadDataService;
    _tenantThemeService = tenantThemeService;
  }

  /**
   * The own theme of the caller's tenant, else the installation's default theme.
   */
  @Nonnull
  public Theme getDefaultTheme() {
    final TenantId tenantId =
        _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser().getTenantId();
    // Without a tenant in the context, no theme id is looked up.
    final ThemeId themeId = tenantId == null ? null : _tenantService.getThemeId(tenantId);
    final Theme theme = themeId == null ? null : _themeReadDataService.getTheme(themeId);
    // The fallback is passed the tenant id even when it is null. E.g. a tenant whose theme id
    // matches no theme row gets null from getTheme, so getLegacyTheme(tenantId) answers.
    return theme != null ? theme : _tenantThemeService.getLegacyTheme(tenantId);
  }
}
