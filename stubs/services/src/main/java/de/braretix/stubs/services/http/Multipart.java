// Reads the multipart/form-data bodies that the chat service's Spring clients send to the drive and people
// stand-ins (part headers in UTF-8, as their AllEncompassingFormHttpMessageConverter writes them).
package de.braretix.stubs.services.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/** Splits a multipart body at its boundary into parts with name, file name, content type and content. */
@ParametersAreNonnullByDefault
public final class Multipart {

    private Multipart() {
    }

    /** One part; {@code filename} is null for a plain form field. */
    public record Part(String name, @Nullable String filename, @Nullable String contentType, byte[] content) {

        @Nonnull
        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    @Nonnull
    static List<Part> parse(@Nullable String contentType, byte[] body) {
        final String boundary = contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")
                ? null : parameters(contentType).get("boundary");
        if (boundary == null) {
            throw new HttpStandIn.Failure(400, "Expected a multipart body, got " + contentType);
        }
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(body, start);
            final int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new HttpStandIn.Failure(400, "Multipart body without closing boundary");
            }
            int end = next;
            // A bare LF is taken as the line end before the delimiter, as it is after the
            // delimiter in skipLineEnd and between headers and content in part. RFC 2046 asks for
            // CRLF in all three places.
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            parts.add(part(Arrays.copyOfRange(body, start, Math.max(start, end))));
            at = next;
        }
        return parts;
    }

    private static Part part(byte[] raw) {
        final byte[] blank = {'\r', '\n', '\r', '\n'};
        int split = indexOf(raw, blank, 0);
        int contentStart = split + blank.length;
        if (split < 0) {
            split = indexOf(raw, new byte[] {'\n', '\n'}, 0);
            contentStart = split + 2;
        }
        if (split < 0) {
            throw new HttpStandIn.Failure(400, "Multipart part without headers");
        }
        String name = null;
        String filename = null;
        String contentType = null;
        for (String line : new String(raw, 0, split, StandardCharsets.UTF_8).split("\r?\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                final String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                final String value = line.substring(colon + 1).trim();
                if (header.equals("content-type")) {
                    contentType = value;
                } else if (header.equals("content-disposition")) {
                    final Map<String, String> parameters = parameters(value);
                    name = parameters.get("name");
                    // The charset named in filename* is ignored and the value is always decoded as
                    // UTF-8, though RFC 5987 also allows ISO-8859-1. A value without two quote
                    // marks is taken raw.
                    filename = parameters.containsKey("filename*")
                            ? extendedValue(parameters.get("filename*")) : parameters.get("filename");
                }
            }
        }
        if (name == null) {
            throw new HttpStandIn.Failure(400, "Multipart part without a name");
        }
        // contentType stays null when the part has no Content-Type header, whereas RFC 7578 has
        // such a part default to text/plain.
        return new Part(name, filename, contentType, Arrays.copyOfRange(raw, contentStart, raw.length));
    }

    /** The {@code key=value} parameters after the first {@code ;}, quoted values unescaped. */
    private static Map<String, String> parameters(String header) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        int i = header.indexOf(';');
        while (i >= 0 && i < header.length()) {
            i++;
            final int equals = header.indexOf('=', i);
            if (equals < 0) {
                break;
            }
            final String key = header.substring(i, equals).trim().toLowerCase(Locale.ROOT);
            final StringBuilder value = new StringBuilder();
            int j = equals + 1;
            while (j < header.length() && header.charAt(j) == ' ') {
                j++;
            }
            if (j < header.length() && header.charAt(j) == '"') {
                for (j++; j < header.length() && header.charAt(j) != '"'; j++) {
                    if (header.charAt(j) == '\\' && j + 1 < header.length()) {
                        j++;
                    }
                    value.append(header.charAt(j));
                }
                j = header.indexOf(';', j);
            } else {
                final int semicolon = header.indexOf(';', j);
                value.append(header, j, semicolon < 0 ? header.length() : semicolon);
                j = semicolon;
            }
            parameters.put(key, value.toString().trim());
            i = j;
        }
        return parameters;
    }

    /** RFC 5987 {@code charset'lang'percent-encoded}. */
    @CheckForNull
    private static String extendedValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        final int quote = value.indexOf('\'');
        final int second = quote < 0 ? -1 : value.indexOf('\'', quote + 1);
        return second < 0 ? value
                : URLDecoder.decode(value.substring(second + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static int skipLineEnd(byte[] body, int at) {
        if (at < body.length && body[at] == '\r') {
            at++;
        }
        if (at < body.length && body[at] == '\n') {
            at++;
        }
        return at;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

}
