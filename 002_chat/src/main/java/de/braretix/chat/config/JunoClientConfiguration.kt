package de.braretix.chat.config

import de.braretix.chat.mobile.service.JunoRestClientService

import io.netty.channel.ChannelOption
import io.netty.handler.timeout.ReadTimeoutHandler
import io.netty.handler.timeout.WriteTimeoutHandler

import java.time.Duration
import java.util.concurrent.TimeUnit

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import reactor.netty.http.client.HttpClient

@Configuration
class JunoClientConfiguration {

    @Bean
    fun junoHttpClient(): HttpClient {
        val reactorHttpClient: HttpClient = HttpClient.create()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (TIMEOUT_SECONDS * 1000).toInt())
            .responseTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
            .proxyWithSystemProperties()

        return reactorHttpClient.doOnConnected {
            it.addHandlerLast(ReadTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                .addHandlerLast(WriteTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
        }
    }

    @Bean
    fun junoApnsRestClient(
        @Value("\${just.juno.baseurl.apns}") junoBasePathApns: String,
        junoHttpClient: HttpClient,
        commonConfigProperties: CommonConfigProperties,
    ): JunoRestClientService =
        JunoRestClientService("${junoBasePathApns}/v1", junoHttpClient, commonConfigProperties)

    @Bean
    fun junoFcmRestClient(
        @Value("\${just.juno.baseurl.fcm}") junoBasePathFcm: String,
        junoHttpClient: HttpClient,
        commonConfigProperties: CommonConfigProperties,
    ): JunoRestClientService =
        JunoRestClientService("${junoBasePathFcm}/v1", junoHttpClient, commonConfigProperties)

    companion object {
        private const val TIMEOUT_SECONDS = 60L
    }
}
