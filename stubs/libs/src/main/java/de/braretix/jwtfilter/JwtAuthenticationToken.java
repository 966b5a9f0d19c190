/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat AuthorizationContextResolver), on Spring Security.
 */
package de.braretix.jwtfilter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.authentication.AbstractAuthenticationToken;

import com.nimbusds.jwt.JWTClaimNames;
import com.nimbusds.jwt.JWTClaimsSet;

/**
 * An authentication from a verified JWT: the principal is the token's subject, the custom claims
 * are all claims but the registered ones (sub, exp, iat, nbf, jti, iss, aud).
 */
@ParametersAreNonnullByDefault
public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private static final List<String> REGISTERED_CLAIMS = List.of(JWTClaimNames.SUBJECT,
            JWTClaimNames.EXPIRATION_TIME, JWTClaimNames.ISSUED_AT, JWTClaimNames.NOT_BEFORE,
            JWTClaimNames.JWT_ID, JWTClaimNames.ISSUER, JWTClaimNames.AUDIENCE);

    private final String _subject;
    private final String _token;
    private final Map<String, Object> _customJwtClaims;

    public JwtAuthenticationToken(String token, JWTClaimsSet claims) {
        super(List.of());
        _token = token;
        _subject = claims.getSubject();
        if (_subject == null) {
            throw new IllegalArgumentException("A JWT without subject does not authenticate anybody");
        }
        final Map<String, Object> customClaims = new LinkedHashMap<>(claims.getClaims());
        customClaims.keySet().removeAll(REGISTERED_CLAIMS);
        customClaims.values().removeIf(value -> value == null);
        _customJwtClaims = Collections.unmodifiableMap(customClaims);
        setAuthenticated(true);
    }

    /**
     * The token's subject.
     */
    @Nonnull
    @Override
    public String getPrincipal() {
        return _subject;
    }

    /**
     * The serialized token.
     */
    @Nonnull
    @Override
    public String getCredentials() {
        return _token;
    }

    @Nonnull
    public Map<String, Object> getCustomJwtClaims() {
        return _customJwtClaims;
    }

}
