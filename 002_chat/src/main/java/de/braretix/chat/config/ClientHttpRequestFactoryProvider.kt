/*
 * Implementations build a SimpleClientHttpRequestFactory whose HttpClientSettings the caller
 * adjusts through the given configurer.
 */
package de.braretix.chat.config

import org.springframework.boot.http.client.HttpClientSettings
import org.springframework.http.client.SimpleClientHttpRequestFactory
import java.util.function.UnaryOperator

public interface ClientHttpRequestFactoryProvider {
    public fun create(configurer: UnaryOperator<HttpClientSettings>): SimpleClientHttpRequestFactory
}
