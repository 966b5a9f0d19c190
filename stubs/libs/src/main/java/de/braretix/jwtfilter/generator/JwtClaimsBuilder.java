/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat XmppApplicationService, JwtCookieRefreshFilter), on
 * nimbus-jose-jwt.
 */
package de.braretix.jwtfilter.generator;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import com.nimbusds.jwt.JWTClaimsSet;

/**
 * The claims of a JWT to generate: an optional subject, custom claims, and the lifetime in
 * minutes (120 unless set). Issue time, expiry and a random JWT id are added when it is built.
 */
@ParametersAreNonnullByDefault
public class JwtClaimsBuilder {

    private static final long DEFAULT_LIFETIME_IN_MINUTES = 120;

    @Nullable
    private String _subject;
    private final Map<String, Object> _customClaims = new LinkedHashMap<>();
    private long _lifetimeInMinutes = DEFAULT_LIFETIME_IN_MINUTES;

    @Nonnull
    public JwtClaimsBuilder withSubject(String subject) {
        _subject = subject;
        return this;
    }

    @Nonnull
    public JwtClaimsBuilder withCustomClaim(String name, String value) {
        _customClaims.put(name, value);
        return this;
    }

    @Nonnull
    public JwtClaimsBuilder withCustomClaims(Map<String, ?> claims) {
        _customClaims.putAll(claims);
        return this;
    }

    /**
     * @param lifetimeInMinutes how long the token is valid from its issue time, more than 0
     */
    @Nonnull
    public JwtClaimsBuilder withLifetime(long lifetimeInMinutes) {
        if (lifetimeInMinutes <= 0) {
            throw new IllegalArgumentException("The lifetime must be positive: " + lifetimeInMinutes);
        }
        _lifetimeInMinutes = lifetimeInMinutes;
        return this;
    }

    @Nonnull
    JWTClaimsSet build(Instant now) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        _customClaims.forEach(builder::claim);
        return builder
                .subject(_subject)
                .jwtID(UUID.randomUUID().toString())
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plus(Duration.ofMinutes(_lifetimeInMinutes))))
                .build();
    }

}
