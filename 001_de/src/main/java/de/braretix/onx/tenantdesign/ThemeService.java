package de.braretix.onx.tenantdesign;

import java.util.Collections;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.design.business.ThemeReadDataService;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeId;

/**
 * The themes of the tenants.
 */
@Service
@ParametersAreNonnullByDefault
public class ThemeService {

  private static final ThemeId NO_THEME = new ThemeId(new UUID(0, 0));

  private final ThemeReadDataService _themeReadDataService;

  @Autowired
  public ThemeService(final ThemeReadDataService themeReadDataService) {
    _themeReadDataService = themeReadDataService;
  }

  /**
   * The installation's default theme (the one the login pages show), for any tenant; a theme
   * without attributes when there is none.
   */
  @Nonnull
  public Theme getLegacyTheme(@Nullable final TenantId tenantId) {
    // The tenant is not consulted; every tenant, and a null one, gets the same default theme.
    final Theme theme = _themeReadDataService.getDefaultTheme();
    // A missing default theme gives a theme without attributes rather than null, so callers need
    // no check.
    return theme != null ? theme : new Theme(NO_THEME, Collections.emptyMap());
  }
}
