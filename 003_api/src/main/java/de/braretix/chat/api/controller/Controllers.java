/*
 * Base path constants shared by the chat REST controllers, plus a helper that removes one pair of
 * surrounding double quotes from a raw JSON string body, so "\"abc\"" becomes abc.
 */
package de.braretix.chat.api.controller;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Utility class for Spring MVC REST controller.
 */
public final class Controllers {
    public static final String PATH = "/chat/api/v2";
    public static final String PATH_REGEX = PATH + "/*.*";
    public static final String PATH_PATTERN = PATH + "/**";

    private Controllers() {}

    @CheckForNull
    static String parseJsonString(@Nullable String string) {
        return string != null && string.startsWith("\"") && string.endsWith("\"") ? string.substring(1, string.length() - 1) : string;
    }
}
