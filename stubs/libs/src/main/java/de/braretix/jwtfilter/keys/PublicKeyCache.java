/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat JwtConfiguration), working on the JDK's key factories.
 */
package de.braretix.jwtfilter.keys;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The RSA key pair of the encrypted JWTs. The providers are asked on every use, so a changed
 * setting takes effect; a key is parsed again only when its bytes change. The bytes are DER
 * (private key PKCS#8, public key X.509 SubjectPublicKeyInfo) or the same as PEM text.
 */
@ParametersAreNonnullByDefault
public class PublicKeyCache {

    private final CachedKey<RSAPrivateKey> _privateKey;
    private final CachedKey<RSAPublicKey> _publicKey;

    /**
     * The private key first, as the caller passes them.
     */
    public PublicKeyCache(Supplier<Optional<byte[]>> privateKeyProvider, Supplier<Optional<byte[]>> publicKeyProvider) {
        _privateKey = new CachedKey<>(privateKeyProvider,
                der -> (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        _publicKey = new CachedKey<>(publicKeyProvider,
                der -> (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
    }

    @Nonnull
    public Optional<RSAPrivateKey> getPrivateKey() {
        return _privateKey.get();
    }

    @Nonnull
    public Optional<RSAPublicKey> getPublicKey() {
        return _publicKey.get();
    }

    private interface KeyParser<K> {
        K parse(byte[] der) throws GeneralSecurityException;
    }

    private static final class CachedKey<K> {

        private final Supplier<Optional<byte[]>> _provider;
        private final KeyParser<K> _parser;
        private volatile Parsed<K> _parsed;

        private CachedKey(Supplier<Optional<byte[]>> provider, KeyParser<K> parser) {
            _provider = provider;
            _parser = parser;
        }

        Optional<K> get() {
            final Optional<byte[]> bytes = _provider.get();
            if (bytes.isEmpty()) {
                return Optional.empty();
            }
            final Parsed<K> parsed = _parsed;
            if (parsed != null && Arrays.equals(parsed.bytes, bytes.get())) {
                return Optional.of(parsed.key);
            }
            try {
                final K key = _parser.parse(KeyBytes.toDer(bytes.get()));
                _parsed = new Parsed<>(bytes.get().clone(), key);
                return Optional.of(key);
            } catch (GeneralSecurityException | ClassCastException | IllegalArgumentException e) {
                throw new IllegalStateException("The configured JWT key cannot be read", e);
            }
        }
    }

    private record Parsed<K>(byte[] bytes, K key) {
    }

}
