package de.braretix.chat.api.model.exception;

import de.braretix.onx.container.shared.model.TenantId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when a user authenticates with a sync token that was issued for a different tenant.
 * Possibly, the sync token was issued for the same user but in another tenant.
 */
@ParametersAreNonnullByDefault
public class IllegalTenantException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Both tenant IDs go into the message through their string form, so a mismatch shows which
     * tenant the token belongs to and which one the request used.
     */
    public IllegalTenantException(final TenantId syncTokenTenant, final TenantId requestTenant) {
        super(
                new StringBuilder()
                        .append("Sync token was issued for tenant ")
                        .append(syncTokenTenant)
                        .append(" but user is logged into tenant ")
                        .append(requestTenant)
                        .toString()
        );
    }
}
