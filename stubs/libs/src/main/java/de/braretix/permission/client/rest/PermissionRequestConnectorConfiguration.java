/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat config/PermissionConfiguration).
 */
package de.braretix.permission.client.rest;

import java.net.http.HttpClient;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import de.braretix.permission.client.PermissionOffsetChecker;

/**
 * Imported by {@link EnablePermissionRequestConnector}.
 */
@Configuration(proxyBeanMethods = false)
@ParametersAreNonnullByDefault
public class PermissionRequestConnectorConfiguration {

    public static final String BASE_URL_SETTING = "just.permission.internal";

    private final String _baseUrl;
    private final HttpClient _httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public PermissionRequestConnectorConfiguration(@Value("${" + BASE_URL_SETTING + "}") String baseUrl) {
        _baseUrl = baseUrl;
    }

    @Bean
    @Nonnull
    public PermissionOffsetChecker permissionOffsetChecker() {
        return new PermissionOffsetChecker(_httpClient, _baseUrl);
    }

    @Bean
    @Nonnull
    public PermissionRequestConnector permissionRequestConnector() {
        return new PermissionRequestConnector(_httpClient, _baseUrl);
    }

}
