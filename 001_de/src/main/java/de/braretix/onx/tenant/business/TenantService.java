package de.braretix.onx.tenant.business;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.google.common.collect.ImmutableList;

import de.braretix.onx.appswitcher.shared.model.AppId;
import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.design.shared.model.ThemeId;

/**
 * What a tenant has: its own theme (tenant_theme) and its apps (tenant_app).
 */
@Service
@ParametersAreNonnullByDefault
public class TenantService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public TenantService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  /** The tenant's own theme; null when it has the installation's default theme. */
  @CheckForNull
  public ThemeId getThemeId(final TenantId tenantId) {
    // With several rows for one tenant, the first one the database returns counts.
    final List<UUID> themeIds = _jdbcTemplate.queryForList("SELECT theme_id FROM tenant_theme WHERE tenant_id = ?",
        UUID.class, tenantId.getId());
    return themeIds.isEmpty() ? null : new ThemeId(themeIds.get(0));
  }

  /** The tenant's apps; every core app for a tenant without rows. */
  @Nonnull
  public ImmutableList<AppId> getAppIds(final TenantId tenantId) {
    // Ordered by id, so the list's order is stable.
    final List<String> appIds = _jdbcTemplate.queryForList(
        "SELECT app_id FROM tenant_app WHERE tenant_id = ? ORDER BY app_id", String.class, tenantId.getId());
    // No rows mean every core app, in CoreApp's order, so a tenant never gets an empty list.
    if (appIds.isEmpty()) {
      return Arrays.stream(CoreApp.values()).map(CoreApp::getAppId).collect(ImmutableList.toImmutableList());
    }
    return appIds.stream().map(AppId::new).collect(ImmutableList.toImmutableList());
  }
}
