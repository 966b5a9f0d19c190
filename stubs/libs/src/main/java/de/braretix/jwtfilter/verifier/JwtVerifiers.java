/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat JwtConfiguration), on nimbus-jose-jwt.
 */
package de.braretix.jwtfilter.verifier;

import java.text.ParseException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.authentication.BadCredentialsException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimNames;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;

@ParametersAreNonnullByDefault
public final class JwtVerifiers {

    /**
     * Expiry and subject are required; expiry and not-before are checked with a minute of clock
     * skew.
     */
    private static final DefaultJWTClaimsVerifier<?> CLAIMS_VERIFIER =
            new DefaultJWTClaimsVerifier<>(null, Set.of(JWTClaimNames.SUBJECT, JWTClaimNames.EXPIRATION_TIME));

    private JwtVerifiers() {
    }

    /**
     * Reads the tokens of {@link JwtGenerators#createEncryptedJwtGenerator}: decrypted with the
     * private key, only with RSA-OAEP-256 and A256GCM.
     */
    @Nonnull
    public static JwtVerifier createEncryptedTokenVerifier(PublicKeyCache publicKeyCache) {
        return token -> {
            final EncryptedJWT jwt;
            try {
                jwt = EncryptedJWT.parse(token);
            } catch (ParseException e) {
                throw new BadCredentialsException("The JWT is malformed", e);
            }
            if (!JwtGenerators.ENCRYPTION_ALGORITHM.equals(jwt.getHeader().getAlgorithm())
                    || !JwtGenerators.ENCRYPTION_METHOD.equals(jwt.getHeader().getEncryptionMethod())) {
                throw new BadCredentialsException("The JWT is not encrypted with "
                        + JwtGenerators.ENCRYPTION_ALGORITHM + " and " + JwtGenerators.ENCRYPTION_METHOD);
            }
            final RSADecrypter decrypter = new RSADecrypter(publicKeyCache.getPrivateKey()
                    .orElseThrow(() -> new IllegalStateException("No private key configured for JWTs")));
            final JWTClaimsSet claims;
            try {
                jwt.decrypt(decrypter);
                claims = jwt.getJWTClaimsSet();
                CLAIMS_VERIFIER.verify(claims, null);
            } catch (JOSEException e) {
                throw new BadCredentialsException("The JWT cannot be decrypted", e);
            } catch (ParseException e) {
                throw new BadCredentialsException("The JWT claims are malformed", e);
            } catch (BadJWTException e) {
                throw new BadCredentialsException("The JWT is not valid: " + e.getMessage(), e);
            }
            return claims;
        };
    }

}
