package de.braretix.onx.container.shared.model;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.UuidId;

/**
 * The id of a tenant, a UUID.
 */
@ParametersAreNonnullByDefault
public final class TenantId extends UuidId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  TenantId() {
  }

  /**
   * The only public constructor; the one without arguments is kept for GWT alone.
   */
  public TenantId(final UUID id) {
    super(id);
  }
}
