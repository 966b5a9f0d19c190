package de.braretix.chat.util

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.http.HttpHeaders
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Flux
import java.util.Locale

/**
 * Exchanges a [WebClient] response to the given [HttpServletResponse].
 *
 * Streams data from the WebClient response directly to the servlet response's output stream.
 * Returns a [Flux] that emits each [DataBuffer] as it is written.
 *
 * @param response The [HttpServletResponse] to write data to.
 * @return A [Flux] of [DataBuffer] representing the streamed data.
 */
fun WebClient.RequestHeadersSpec<*>.exchangeToResponse(
    response: HttpServletResponse,
): Flux<DataBuffer> =
    exchangeToFlux { clientResponse ->
        val dataBuffers = clientResponse.bodyToFlux(object : ParameterizedTypeReference<DataBuffer>() {})

        val responseStatus = clientResponse.statusCode()
        // Status is set before any header or body byte is written, because the servlet response
        // cannot change its status once it is committed.
        response.status = responseStatus.value()

        val headers = clientResponse.headers().asHttpHeaders()
        // Skip connection-related headers on error responses
        response.addHeaders(headers, skipConnectionHeaders = responseStatus.is4xxClientError || responseStatus.is5xxServerError)

        // Each buffer is released once written, so the pooled memory is freed as the body streams;
        // without this, every chunk of a large body would stay allocated.
        DataBufferUtils.write(dataBuffers, response.outputStream)
            .doOnNext(DataBufferUtils::release)
    }

/**
 * Adds all headers from the given [HttpHeaders] to the WebClient [RequestHeadersSpec].
 *
 * @param headers The [HttpHeaders] to add to the WebClient request.
 * @return The modified [RequestHeadersSpec] with headers added.
 */
fun WebClient.RequestHeadersSpec<*>.addHeaders(
    headers: HttpHeaders,
): WebClient.RequestHeadersSpec<*> =
    apply {
        headers.forEach { key, values ->
            values.forEach {
                // header() appends rather than replaces, so repeated names reach the request as
                // repeated headers.
                header(key, it)
            }
        }
    }

/**
 * All HTTP headers from the [HttpServletRequest] as an [HttpHeaders] object.
 *
 * Iterates over all header names, adding the first value of each to a new [HttpHeaders] instance.
 *
 * @receiver The [HttpServletRequest] to extract headers from.
 * @return The [HttpHeaders] containing all headers from the servlet request.
 */
val HttpServletRequest.headers: HttpHeaders
    get() =
        HttpHeaders().apply {
            val headerNames = headerNames
            while (headerNames.hasMoreElements()) {
                val headerName = headerNames.nextElement()
                // getHeader returns only the first value, so a header sent several times keeps
                // just its first value here.
                add(headerName, getHeader(headerName))
            }
        }

private fun HttpServletResponse.addHeaders(
    headers: HttpHeaders,
    skipConnectionHeaders: Boolean,
) = apply {
    headers.forEach { key, values ->
        if (shouldSkipHeader(key, skipConnectionHeaders)) return@forEach
        values.forEach {
            addHeader(key, it)
        }
    }
}

/**
 * Determines whether a header should be skipped based on headers to skip,
 * only when [skipConnectionHeaders] is set.
 */
private fun shouldSkipHeader(
    key: String,
    skipConnectionHeaders: Boolean,
) = skipConnectionHeaders && key.lowercase(Locale.ENGLISH) in headersToSkip

/**
 * Names are matched lowercased with Locale.ENGLISH, so a header name in any case is skipped on
 * error responses; a locale-free lowercase avoids surprises such as the Turkish dotless i.
 */
private val headersToSkip =
    setOf(
        "connection",
        "content-length",
        "transfer-encoding",
    ).map {
        it.lowercase(Locale.ENGLISH)
    }.toSet()
