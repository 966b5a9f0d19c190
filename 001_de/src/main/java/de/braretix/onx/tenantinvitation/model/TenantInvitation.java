package de.braretix.onx.tenantinvitation.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.container.shared.model.TenantId;

/**
 * An invitation to register in a tenant: its code and the tenant.
 */
@ParametersAreNonnullByDefault
public class TenantInvitation {

  private final String _code;
  private final TenantId _tenantId;

  /**
   * Holds the code as given and the tenant it invites into; neither is expected to be null.
   */
  public TenantInvitation(final String code, final TenantId tenantId) {
    _code = code;
    _tenantId = tenantId;
  }

  @Nonnull
  public String getCode() {
    return _code;
  }

  @Nonnull
  public TenantId getTenantId() {
    return _tenantId;
  }
}
