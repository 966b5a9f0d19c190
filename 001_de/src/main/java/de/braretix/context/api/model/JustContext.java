package de.braretix.context.api.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.google.common.collect.ImmutableList;

import de.braretix.onx.appswitcher.shared.model.AppId;

/**
 * What the context bar of the pages knows of the signed-in person: who, in which tenant and
 * language, and which apps they may open. The pages get it as JSON.
 */
@ParametersAreNonnullByDefault
public class JustContext {

  private final long _userId;
  /**
   * Null when the person has no tenant; getTenantId is marked CheckForNull, so callers must test
   * it.
   */
  @Nullable
  private final String _tenantId;
  private final String _locale;
  /**
   * An ImmutableList cannot be changed, so the getter hands it out as it is.
   */
  private final ImmutableList<AppId> _availableApps;

  public JustContext(final long userId, @Nullable final String tenantId, final String locale,
      final ImmutableList<AppId> availableApps) {
    _userId = userId;
    _tenantId = tenantId;
    _locale = locale;
    _availableApps = availableApps;
  }

  public long getUserId() {
    return _userId;
  }

  @CheckForNull
  public String getTenantId() {
    return _tenantId;
  }

  @Nonnull
  public String getLocale() {
    return _locale;
  }

  @Nonnull
  public ImmutableList<AppId> getAvailableApps() {
    return _availableApps;
  }
}
