/*
 * Builds the single named RestClient bean for ejabberd. It joins the configured XMPP host and REST
 * API port into an HTTPS base URL ending in /api/, and takes its request factory from
 * ClientHttpRequestFactoryProvider.
 */
package de.braretix.chat.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.client.RestClient

/**
 * Client of ejabberd's HTTPS REST API (mod_http_api); commands are given relative to `/api/`.
 */
@Configuration
class EjabberdConfiguration {

    @Bean("ejabberdRestClient")
    fun ejabberdRestClient(
        @Value("\${server.xmpp.host}") xmppHost: String,
        @Value("\${server.xmpp.rest-api-port}") xmppPort: String,
        requestFactoryProvider: ClientHttpRequestFactoryProvider,
        builder: RestClient.Builder,
    ): RestClient {
        return builder
            .baseUrl("https://$xmppHost:$xmppPort/api/")
            .requestFactory(requestFactoryProvider.create { it })
            .build()
    }
}
