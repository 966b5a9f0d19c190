/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat XmppApplicationService, JwtConfiguration; 001_de
 * ToroSecurityConfiguration).
 */
package de.braretix.jwtfilter.generator;

import javax.annotation.Nonnull;

/**
 * Generates a serialized JWT; {@link JwtGenerators} makes the instances.
 */
public interface JwtGenerator {

    /**
     * @throws IllegalStateException when the key is not configured or cannot be used
     */
    @Nonnull
    String generateJWT(@Nonnull JwtClaimsBuilder claims);

}
