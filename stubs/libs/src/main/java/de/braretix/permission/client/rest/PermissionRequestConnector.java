/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat authorization/AuthorizationContext, which asks
 * AuthorizationService.hasRoles), on the JDK's HTTP client.
 */
package de.braretix.permission.client.rest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

/**
 * Asks the permission service whether a profile holds item roles:
 * {@code POST <baseUrl>/check} with {@code {"profileId": 42, "roles": ["ITEM#READ@CHAT,<uuid>", ...]}}
 * answers {@code {"ITEM#READ@CHAT,<uuid>": "OK", ...}}; a role left out of the answer counts as
 * NOT_FOUND.
 */
@ParametersAreNonnullByDefault
public class PermissionRequestConnector {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient _httpClient;
    private final String _baseUrl;

    /**
     * @param baseUrl the permission service's internal base URL, e.g. "http://localhost:8080/internal"
     */
    public PermissionRequestConnector(HttpClient httpClient, String baseUrl) {
        _httpClient = httpClient;
        _baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * @return for each of the roles, whether the profile holds it
     * @throws IllegalStateException when the permission service does not answer properly
     */
    @Nonnull
    public Map<Role, AuthorizationResult> checkRoles(long profileId, Set<Role> roles) {
        final Map<Role, AuthorizationResult> results = new LinkedHashMap<>();
        if (roles.isEmpty()) {
            return results;
        }
        final ObjectNode request = JSON.createObjectNode().put("profileId", profileId);
        final ArrayNode requestedRoles = request.putArray("roles");
        roles.forEach(role -> requestedRoles.add(role.toString()));
        final URI uri = URI.create(_baseUrl + "/check");
        final JsonNode answer;
        try {
            final HttpResponse<String> response = _httpClient.send(HttpRequest.newBuilder(uri)
                            .timeout(REQUEST_TIMEOUT)
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(request)))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException("The permission service answered " + response.statusCode() + " for " + uri);
            }
            answer = JSON.readTree(response.body());
        } catch (IOException e) {
            throw new IllegalStateException("The permission service cannot be asked at " + uri, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while asking the permission service", e);
        }
        for (Role role : roles) {
            final JsonNode result = answer.get(role.toString());
            try {
                results.put(role, result == null || result.isNull()
                        ? AuthorizationResult.NOT_FOUND
                        : AuthorizationResult.valueOf(result.asText()));
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("The permission service answered '" + result.asText()
                        + "' for " + role, e);
            }
        }
        return results;
    }

}
