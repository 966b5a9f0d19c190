/*
 * Sends push notifications to a remote service over WebClient, logging in with the configured
 * license to obtain a bearer token that is cached in memory. Each send checks whether a fatal
 * license error has disabled the service, then reuses a still-valid token or logs in, and posts
 * the notifications with that token. A 401 on send clears the cached token and the whole chain is
 * retried once, which forces a fresh login. A fatal login error stores a disabled marker that
 * blocks every later send until a license-changed event clears it. The token and the marker are
 * volatile fields shared by all calling threads.
 */
package de.braretix.chat.mobile.service

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import de.braretix.chat.config.CommonConfigProperties
import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.exception.JunoUnauthorizedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.mobile.util.toJunoLoginException
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorResponse
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.doOnError
import reactor.kotlin.core.publisher.onErrorMap
import reactor.kotlin.core.publisher.switchIfEmpty
import reactor.netty.http.client.HttpClient
import reactor.util.retry.Retry

class JunoRestClientService(
    junoBasePath: String,
    httpClient: HttpClient,
    private val commonConfigProperties: CommonConfigProperties,
) {
    private val webClient: WebClient = WebClient.builder()
        .baseUrl(junoBasePath)
        .defaultHeader("Accept", "application/json")
        .clientConnector(ReactorClientHttpConnector(httpClient))
        .build()

    /**
     * Null means the next send logs in first. Cleared on a 401 and when the license changes.
     */
    @Volatile
    private var lastAccessToken: JunoOAuth2AccessTokenResponse? = null

    /**
     * While set, every send fails at once without contacting the service.
     */
    @Volatile
    private var lastServiceDisabledException: ServiceDisabledException? = null

    /**
     * Blocks the caller. Each step is deferred, so a retry runs the disabled check and token
     * lookup again. The doOnError handlers come before retryWhen, so logout has already cleared
     * the token when the retry subscribes, and login runs again. A second 401 is passed to the
     * caller. An empty response body ends in NotFoundException.
     */
    fun sendPushNotifications(pushNotifications: List<Any>): PushNotificationResults {
        return checkServiceNotDisabled()
            .then(getAccessToken())
            .flatMap { accessToken ->
                performSendPushNotificationsRequest(pushNotifications, accessToken)
            }
            .doOnError(JunoLoginException::class, ::disableServiceIfFatalLicenseError)
            .doOnError(JunoUnauthorizedException::class) { logout() }
            .retryWhen(
                Retry.max(1)
                    .filter { it is JunoUnauthorizedException },
            )
            .onErrorMap(ServiceDisabledException::class) {
                // Callers see the stored JunoLoginException, the same type they got when the
                // service was first disabled.
                it.cause
            }
            .block()
            ?: throw NotFoundException("Juno did not return a result")
    }

    @EventListener
    fun onLicenseChanged(event: JustLicenseChangedEvent) {
        if (lastServiceDisabledException == null) {
            // nothing to do
            return
        }

        LOG.info("Just license changed, retry logging into Juno")

        // The token is cleared first, so the next send logs in with the new license instead of
        // reusing a token issued under the old one.
        logout()
        lastServiceDisabledException = null
    }

    private fun checkServiceNotDisabled(): Mono<Void> {
        // A null marker gives an empty Mono that just completes, so then() goes on; a set marker
        // is emitted as an error.
        return Mono.fromSupplier { lastServiceDisabledException }
            .flatMap { Mono.error<Void>(it) }
            .ignoreElement()
    }

    private fun getAccessToken(): Mono<JunoOAuth2AccessTokenResponse> {
        // The field is read at subscription, so an expired token is filtered out and replaced by a
        // new login whose result is cached.
        return Mono.fromSupplier { lastAccessToken }
            .filter { accessToken -> accessToken.isValid() }
            .switchIfEmpty {
                login().doOnNext { lastAccessToken = it }
            }
    }

    private fun login(): Mono<JunoOAuth2AccessTokenResponse> {
        // A null license makes fromCallable empty, which becomes the LICENSE_NOT_FOUND error.
        return Mono.fromCallable { commonConfigProperties.license }
            .switchIfEmpty(Mono.error(JunoLoginException(JunoLoginException.ErrorCode.LICENSE_NOT_FOUND)))
            .flatMap { license ->
                performLoginRequest(license)
            }
    }

    private fun logout() {
        lastAccessToken = null
    }

    /**
     * Non-fatal login errors only reach the caller; they do not disable the service.
     */
    internal fun disableServiceIfFatalLicenseError(error: JunoLoginException) {
        if (error.isFatalLicenseError()) {
            LOG.info("Received fatal Just license error, stop sending requests to Juno until license is updated")
            lastServiceDisabledException = ServiceDisabledException(error)
        }
    }

    private fun performSendPushNotificationsRequest(
        pushNotifications: List<*>,
        accessToken: JunoOAuth2AccessTokenResponse,
    ): Mono<PushNotificationResults> {
        // Only 401 is mapped, to the exception that triggers logout and retry.
        return webClient.post()
            .uri("/notification")
            .bodyValue(pushNotifications)
            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
            .header(HttpHeaders.AUTHORIZATION, "${accessToken.tokenType} ${accessToken.accessToken}")
            .retrieve()
            .onStatus(
                { it == HttpStatus.UNAUTHORIZED },
                { Mono.error(JunoUnauthorizedException()) },
            )
            .bodyToMono<PushNotificationResults>()
    }

    internal fun performLoginRequest(license: String): Mono<JunoOAuth2AccessTokenResponse> {
        // The 401 handler is listed first, so an unauthorized reply's error body is turned into a
        // specific login exception; any other error status becomes OTHER.
        return webClient.post()
            .uri("/login")
            .bodyValue(license)
            .retrieve()
            .onStatus(
                { it == HttpStatus.UNAUTHORIZED },
                { response ->
                    response.bodyToMono<ErrorResponse>()
                        .map { errorResponse -> errorResponse.toJunoLoginException() }
                },
            )
            .onStatus(
                { it.isError() },
                { Mono.error(JunoLoginException(JunoLoginException.ErrorCode.OTHER)) },
            )
            .bodyToMono<JunoOAuth2AccessTokenResponse>()
    }

    data class JunoOAuth2AccessTokenResponse(
        @JsonProperty("access_token")
        val accessToken: String,
        @JsonProperty("token_type")
        val tokenType: String,
        @JsonProperty("expires_in")
        val expiresIn: Long?,
        @JsonProperty("scope")
        val scope: String?,
    ) {
        /**
         * Set when the response is deserialized, so the lifetime is counted from receipt, not from
         * the server's issue time.
         */
        private val issuedAt: Instant = Instant.now()

        /**
         * A null expiresIn means the token never expires. Example: expiresIn 3600 expires one hour
         * after issuedAt.
         */
        private val expiresAt: Instant
            get() = expiresIn?.let(issuedAt::plusSeconds) ?: Instant.MAX

        /**
         * With expiresIn 3600, the token counts as valid for 59 minutes after receipt.
         */
        fun isValid(): Boolean {
            // treat the token as expired one minute before its actual expiry
            return expiresAt.minus(1, ChronoUnit.MINUTES) > Instant.now()
        }
    }

    /**
     * Wraps the login error so it can be stored and raised again on later sends.
     */
    internal class ServiceDisabledException(override val cause: JunoLoginException) : RuntimeException(cause)

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(JunoRestClientService::class.java)
    }
}
