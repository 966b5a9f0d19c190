/*
 * Builds a SimpleClientHttpRequestFactory from default HTTP client settings that carry the "just"
 * SSL bundle, after a caller-supplied configurer adjusts those settings.
 */
package de.braretix.chat.config

import java.util.function.UnaryOperator
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder
import org.springframework.boot.http.client.HttpClientSettings
import org.springframework.boot.ssl.SslBundles
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.stereotype.Component

/**
 * Registered when just.ssl.enabled is "true" or the property is absent.
 */
@Component
@ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "true", matchIfMissing = true)
class SimpleClientHttpSslRequestFactoryProvider(private val sslBundles: SslBundles) : ClientHttpRequestFactoryProvider {
    /**
     * The configurer runs after the bundle is attached, so it receives settings already holding it
     * and may keep or replace it.
     */
    override fun create(configurer: UnaryOperator<HttpClientSettings>): SimpleClientHttpRequestFactory =
        ClientHttpRequestFactoryBuilder.of(SimpleClientHttpRequestFactory::class.java).build(
            configurer.apply(
                HttpClientSettings.defaults().withSslBundle(
                    sslBundles.getBundle("just"),
                ),
            ),
        )
}
