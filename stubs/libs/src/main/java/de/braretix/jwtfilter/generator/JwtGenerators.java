/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat JwtConfiguration), on nimbus-jose-jwt.
 */
package de.braretix.jwtfilter.generator;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.SignedJWT;

import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.keys.SecretKeyCache;

@ParametersAreNonnullByDefault
public final class JwtGenerators {

    /**
     * The algorithms of the encrypted tokens, which the encrypted token verifier insists on.
     */
    public static final JWEAlgorithm ENCRYPTION_ALGORITHM = JWEAlgorithm.RSA_OAEP_256;
    public static final EncryptionMethod ENCRYPTION_METHOD = EncryptionMethod.A256GCM;

    private JwtGenerators() {
    }

    /**
     * Tokens encrypted (JWE, RSA-OAEP-256 with A256GCM) with the public key; only the holder of the
     * private key reads them, so whoever holds the public key can issue tokens: keep it secret too.
     */
    @Nonnull
    public static JwtGenerator createEncryptedJwtGenerator(PublicKeyCache publicKeyCache) {
        final Clock clock = Clock.systemUTC();
        return claims -> {
            final RSAEncrypter encrypter = new RSAEncrypter(publicKeyCache.getPublicKey()
                    .orElseThrow(() -> new IllegalStateException("No public key configured for JWTs")));
            final EncryptedJWT jwt = new EncryptedJWT(
                    new JWEHeader.Builder(ENCRYPTION_ALGORITHM, ENCRYPTION_METHOD).type(JOSEObjectType.JWT).build(),
                    claims.build(clock.instant()));
            try {
                jwt.encrypt(encrypter);
            } catch (JOSEException e) {
                throw new IllegalStateException("Could not encrypt the JWT", e);
            }
            return jwt.serialize();
        };
    }

    /**
     * Tokens in plain text, signed HS256 with the shared secret (at least 32 bytes).
     */
    @Nonnull
    public static JwtGenerator createPlaintextSignedJwtGenerator(SecretKeyCache secretKeyCache) {
        final Clock clock = Clock.systemUTC();
        return claims -> {
            final byte[] secret = secretKeyCache.getSecretKey()
                    .orElseThrow(() -> new IllegalStateException("No secret key configured for JWTs"));
            final SignedJWT jwt = new SignedJWT(
                    new JWSHeader.Builder(JWSAlgorithm.HS256).type(JOSEObjectType.JWT).build(),
                    claims.build(clock.instant()));
            try {
                jwt.sign(new MACSigner(secret));
            } catch (JOSEException e) {
                throw new IllegalStateException("Could not sign the JWT", e);
            }
            return jwt.serialize();
        };
    }

}
