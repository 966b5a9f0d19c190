/*
 * Provides a SimpleClientHttpRequestFactory, backed by the JDK's HttpURLConnection, as the
 * ClientHttpRequestFactoryProvider implementation when SSL is switched off by configuration.
 */
package de.braretix.chat.config

import java.util.function.UnaryOperator

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder
import org.springframework.boot.http.client.HttpClientSettings
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.stereotype.Component

/**
 * The bean is created only when just.ssl.enabled equals false. If the property is absent, the
 * condition fails and no bean is registered.
 */
@Component
@ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "false")
class SimpleClientHttpRequestFactoryProvider : ClientHttpRequestFactoryProvider {

    /**
     * Starts from HttpClientSettings.defaults() and lets the caller's configurer adjust them, then
     * builds the factory. The configurer's return value, not its input, is what gets used.
     */
    override fun create(
        configurer: UnaryOperator<HttpClientSettings>
    ): SimpleClientHttpRequestFactory =
        ClientHttpRequestFactoryBuilder.of(SimpleClientHttpRequestFactory::class.java)
            .build(configurer.apply(HttpClientSettings.defaults()))
}
