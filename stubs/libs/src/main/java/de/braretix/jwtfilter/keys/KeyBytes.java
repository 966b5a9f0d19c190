/*
 * Stand-in for the outside client library de.braretix.jwtfilter (not served by any registry):
 * written from its callers (002_chat JwtConfiguration).
 */
package de.braretix.jwtfilter.keys;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Accepts a key as DER or as PEM text ("-----BEGIN ...-----", base64, "-----END ...-----").
 */
@ParametersAreNonnullByDefault
final class KeyBytes {

    private static final String PEM_START = "-----BEGIN";

    private KeyBytes() {
    }

    @Nonnull
    static byte[] toDer(byte[] bytes) {
        final String text = new String(bytes, StandardCharsets.US_ASCII);
        if (!text.startsWith(PEM_START)) {
            return bytes;
        }
        final String body = text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }

}
