/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat JwtConfiguration).
 */
package de.braretix.jwtfilter.keys;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The shared secret of HMAC-signed JWTs (at least 32 bytes for HS256), asked from the provider on
 * every use.
 */
@ParametersAreNonnullByDefault
public class SecretKeyCache {

    private final Supplier<Optional<byte[]>> _secretKeyProvider;

    public SecretKeyCache(Supplier<Optional<byte[]>> secretKeyProvider) {
        _secretKeyProvider = secretKeyProvider;
    }

    @Nonnull
    public Optional<byte[]> getSecretKey() {
        return _secretKeyProvider.get().map(byte[]::clone);
    }

}
