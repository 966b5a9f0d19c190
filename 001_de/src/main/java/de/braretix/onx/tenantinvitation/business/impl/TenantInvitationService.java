/*
 * Checks invitation codes against the tenant_invitation table. checkTenantInvitationCode finds the
 * tenant whose unexpired invitation has the given code and returns it as a TenantInvitation;
 * otherwise it throws PermissionDeniedException.
 */
package de.braretix.onx.tenantinvitation.business.impl;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;

import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.tenantinvitation.model.TenantInvitation;

/**
 * The invitations to register in a tenant (tenant_invitation table).
 */
@Service
@ParametersAreNonnullByDefault
public class TenantInvitationService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public TenantInvitationService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  /**
   * @throws PermissionDeniedException when no invitation that has not expired has that code
   */
  @Nonnull
  public TenantInvitation checkTenantInvitationCode(final String code) {
    // A null expires_at means the invitation never expires; now() is the database's clock, not the
    // application's.
    final List<UUID> tenants = _jdbcTemplate.queryForList(
        "SELECT tenant_id FROM tenant_invitation WHERE code = ? AND (expires_at IS NULL OR expires_at > now())",
        UUID.class, code);
    if (tenants.isEmpty()) {
      throw new PermissionDeniedException("invalid tenant invitation");
    }
    // If several valid invitations share the code, the first row returned wins; the query has no
    // ORDER BY, so which row that is is not fixed.
    return new TenantInvitation(code, new TenantId(tenants.get(0)));
  }
}
