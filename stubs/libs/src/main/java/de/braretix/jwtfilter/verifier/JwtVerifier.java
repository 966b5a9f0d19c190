/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat JwtConfiguration, WebSecurityConfiguration), on
 * nimbus-jose-jwt.
 */
package de.braretix.jwtfilter.verifier;

import javax.annotation.Nonnull;

import org.springframework.security.authentication.BadCredentialsException;

import com.nimbusds.jwt.JWTClaimsSet;

/**
 * Reads a serialized JWT and checks it; {@link JwtVerifiers} makes the instances.
 */
public interface JwtVerifier {

    /**
     * @return the claims of the token, which has a subject and has not expired
     * @throws BadCredentialsException when the token is malformed, not readable with the key,
     *                                 expired or without subject
     */
    @Nonnull
    JWTClaimsSet verify(@Nonnull String token);

}
