/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat config/PermissionConfiguration), on the JDK's
 * HTTP client.
 */
package de.braretix.permission.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.TopicPartition;

/**
 * Asks the permission service how far it has consumed a partition of the topics that the
 * permission client publishes on: {@code GET <baseUrl>/offsets/<topic>/<partition>} answers the
 * offset of the next record it will read, as a plain number (0 when it has read nothing).
 */
@ParametersAreNonnullByDefault
public class PermissionOffsetChecker {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient _httpClient;
    private final String _baseUrl;

    /**
     * @param baseUrl the permission service's internal base URL, e.g. "http://localhost:8080/internal"
     */
    public PermissionOffsetChecker(HttpClient httpClient, String baseUrl) {
        _httpClient = httpClient;
        _baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * @return whether the permission service has consumed the record at this offset
     * @throws IllegalStateException when the permission service does not answer properly
     */
    public boolean isConsumed(TopicPartition topicPartition, long offset) throws InterruptedException {
        final URI uri = URI.create(_baseUrl + "/offsets/"
                + URLEncoder.encode(topicPartition.topic(), StandardCharsets.UTF_8) + "/" + topicPartition.partition());
        final HttpResponse<String> response;
        try {
            response = _httpClient.send(HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IllegalStateException("The permission service cannot be reached at " + uri, e);
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException("The permission service answered " + response.statusCode() + " for " + uri);
        }
        try {
            return Long.parseLong(response.body().trim()) > offset;
        } catch (NumberFormatException e) {
            throw new IllegalStateException("The permission service answered no offset for " + uri, e);
        }
    }

}
