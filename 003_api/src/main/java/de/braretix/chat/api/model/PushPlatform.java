/*
 * Names the supported push platforms and turns free-form text into one of them, throwing on
 * anything it cannot match.
 */
package de.braretix.chat.api.model;

import de.braretix.chat.api.model.exception.InvalidPushPlatformException;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public enum PushPlatform {
    ANDROID,
    IOS;

    @Nonnull
    public static PushPlatform parse(@Nullable final String text) {
        if (!StringUtils.isBlank(text)) {
            try {
                // Trimming and English-locale upper-casing accept input such as " ios " as IOS,
                // whatever the default locale is.
                return valueOf(text.trim()
                        .toUpperCase(Locale.ENGLISH));
            } catch (final IllegalArgumentException e) {
                // ignore
            }
        }
        // Reached for null, blank or unknown text; the message echoes the original input.
        throw new InvalidPushPlatformException(String.format("Can't parse platform: %s", text));
    }
}
