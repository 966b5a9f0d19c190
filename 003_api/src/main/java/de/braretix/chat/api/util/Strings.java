/*
 * String helpers for capitalising the first character, URL-safe Base64 encoding and decoding
 * through ISO-8859-1 bytes, and stripping one delimiter from both ends.
 */
package de.braretix.chat.api.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Strings {
    private Strings() {
    }

    @Nonnull
    public static String sentence(final String text) {
        // Upper-cases only the first char, using the default locale, so "hello world" becomes
        // "Hello world" and an empty string is returned as is.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    @Nonnull
    public static String encodeBase64(final String text) {
        // ISO-8859-1 maps each char to one byte, so decodeBase64 restores text in that charset
        // exactly; chars outside it are replaced when encoding.
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Nonnull
    public static String decodeBase64(final String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.ISO_8859_1);
    }

    @Nonnull
    public static String removeSurrounding(final String text, final String delimiter) {
        // The length check stops the two ends from overlapping: with delimiter "aa", the text
        // "aaa" is left unchanged, while "aaxaa" becomes "x".
        if ((text.length() >= 2 * delimiter.length())
                && text.startsWith(delimiter)
                && text.endsWith(delimiter)) {
            return text.substring(delimiter.length(), text.length() - delimiter.length());
        }
        return text;
    }
}
