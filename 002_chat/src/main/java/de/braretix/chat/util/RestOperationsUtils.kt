/*
 * Kotlin helpers for Spring's RestOperations and RestClient. Reified wrappers pass the type
 * argument on as a class token, and bodyOrNotFound turns a null body into NotFoundException.
 * buildUri builds URIs from a base string, optional builder settings and query params, and
 * redirectTo uses it to set a Location header. createMultipartPayload wraps uploaded files as
 * multipart parts.
 */
package de.braretix.chat.util

import de.braretix.chat.business.model.drive.MultipartFileResource
import de.braretix.chat.exception.NotFoundException
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestOperations
import org.springframework.web.client.body
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.util.UriComponentsBuilder
import java.net.URI

/**
 * The operator modifier allows index syntax, so `rest.get<Foo>(url)` and `rest[url]` with an
 * inferred type both work.
 */
inline operator fun <reified T : Any> RestOperations.get(
    url: String
): ResponseEntity<T> = getForEntity(url, T::class.java)

inline operator fun <reified T : Any> RestOperations.get(
    url: URI
): ResponseEntity<T> = getForEntity(url, T::class.java)

inline fun <reified T : Any> RestOperations.post(
    url: String,
    data: Any? = null
): ResponseEntity<T> = postForEntity(url, data, T::class.java)

fun <T : Any> ResponseEntity<T>.bodyOrNotFound(): T =
    body ?: throw NotFoundException("Empty response body")

/**
 * Both functions would compile to the same static bodyOrNotFound(ResponseEntity) method, because
 * an extension receiver becomes the first parameter, so one needs another JVM name.
 */
@JvmName("bodyOfEntityOrNotFound")
fun <T : Any> bodyOrNotFound(entity: ResponseEntity<T>): T = entity.bodyOrNotFound()

inline fun <reified T : Any> RestClient.ResponseSpec.bodyOrNotFound(): T =
    body<T>() ?: throw NotFoundException("Empty response body")

// Every param is added as a templated query parameter and expanded from the map on build.
fun buildUri(
    baseUrl: String,
    params: Map<String, *> = emptyMap<String, Any?>(),
    config: UriComponentsBuilder.() -> Unit = {}
): URI = UriComponentsBuilder.fromUriString(baseUrl).apply(config).apply {
    // For example, base "/search" with params {"q" to "x"} becomes "/search?q={q}" and then
    // "/search?q=x".
    for (key in params.keys)
        queryParam(key, "{$key}")
}.build(params)

fun String.buildUri(params: Map<String, *>): URI = buildUri(baseUrl = this, params = params)

fun createMultipartPayload(
    name: String,
    files: List<MultipartFile>
): MultiValueMap<String, Any> = LinkedMultiValueMap<String, Any>().apply {
    for (file in files)
        // Each file is its own part under the same name, and the Content-Type header is set only
        // when the file reports one.
        add(name, HttpEntity(MultipartFileResource(file), HttpHeaders().apply {
            if (file.contentType != null)
                set(HttpHeaders.CONTENT_TYPE, file.contentType!!)
        }))
}

/**
 * The response has no body and uses 303 See Other by default.
 */
fun <T : Any> redirectTo(
    url: String,
    sameHost: Boolean = false,
    httpStatus: HttpStatus = HttpStatus.SEE_OTHER
): ResponseEntity<T> = HttpHeaders()
    .apply {
        location = buildUri(url) {
            if (sameHost) {
                host(null)
                scheme(null)
            }
        }
    }
    .run { ResponseEntity<T>(this, httpStatus) }
