/*
 * Builds the outgoing HTTP clients of the chat service as Spring beans, as RestTemplate-based
 * RestOperations and as RestClient instances. A shared RestTemplateBuilder forces the JDK-based
 * SimpleClientHttpRequestFactory, and each template bean derives its own variant from it.
 * Gateway-facing clients get a request-scoped interceptor that copies the Authorization and
 * just-token headers of the servlet request currently being served onto every outgoing call.
 * Upload clients use a 4 KB chunk size and a fixed converter list. The drive clients use a private
 * ObjectMapper that writes ProfileId as a string and reads it back from strings and map keys.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.chat.model.ProfileId
import jakarta.servlet.http.HttpServletRequest
import java.nio.charset.StandardCharsets.UTF_8
import javax.xml.transform.Source
import org.springframework.boot.restclient.RestTemplateBuilder
import org.springframework.boot.restclient.autoconfigure.RestTemplateBuilderConfigurer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.http.converter.ByteArrayHttpMessageConverter
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.ResourceHttpMessageConverter
import org.springframework.http.converter.StringHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter
import org.springframework.http.converter.xml.SourceHttpMessageConverter
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestOperations
import org.springframework.web.context.WebApplicationContext

@Configuration
class ApiGatewayConfiguration {
    // Profile ids are exchanged as plain strings, also when used as map keys
    private class DriveApiObjectMapper : ObjectMapper() {
        /**
         * Registration order matters for conflicts only: the custom ProfileId handlers are
         * registered before KotlinModule, and unknown JSON fields are ignored instead of failing
         * deserialization.
         */
        init {
            registerModule(JavaTimeModule())
            registerModule(
                SimpleModule().apply {
                    // For example, ProfileId(42) is written as "42" and "42" reads back as
                    // ProfileId(42); a non-numeric string makes toLong throw
                    // NumberFormatException.
                    val serializer: (ProfileId) -> String = { id -> id.value.toString() }
                    val deserializer: (String) -> ProfileId = { stringValue -> ProfileId(stringValue.toLong()) }

                    addSerializer(ProfileId::class.java, object : JsonSerializer<ProfileId>() {
                        override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) {
                            gen.writeString(serializer(value))
                        }
                    })
                    addDeserializer(ProfileId::class.java, object : JsonDeserializer<ProfileId>() {
                        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
                            // p.text also returns the literal text of a numeric token, so both 42
                            // and "42" in the JSON yield ProfileId(42).
                            return deserializer(p.text)
                        }
                    })
                    // Needed so maps keyed by ProfileId can be read, since JSON object keys always
                    // arrive as strings.
                    addKeyDeserializer(ProfileId::class.java, object : KeyDeserializer() {
                        override fun deserializeKey(key: String, ctxt: DeserializationContext): ProfileId = deserializer(key)
                    })
                },
            )
            registerModule(KotlinModule.Builder().build())
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
    }

    @Bean
    fun restTemplateBuilder(restTemplateBuilderConfigurer: RestTemplateBuilderConfigurer): RestTemplateBuilder {
        // Boot's configured defaults are applied to a fresh builder before the request factory is
        // replaced. Because RestTemplateBuilder methods return new instances, the other beans'
        // changes never alter this shared builder.
        return restTemplateBuilderConfigurer
            .configure(RestTemplateBuilder())
            .requestFactory { SimpleClientHttpRequestFactory() }
    }

    @Bean
    fun internalApiRestOperations(builder: RestTemplateBuilder): RestOperations {
        // Carries no auth interceptor and keeps the builder's default converters.
        return builder.build()
    }

    @Bean
    fun apiGatewayRestOperations(
        apiGatewayAuthInterceptor: ClientHttpRequestInterceptor,
        objectMapper: ObjectMapper,
        builder: RestTemplateBuilder,
    ): RestOperations {
        // Both calls replace rather than append, so this template only speaks JSON through the
        // application's ObjectMapper.
        return builder
            .interceptors(apiGatewayAuthInterceptor)
            .messageConverters(MappingJackson2HttpMessageConverter(objectMapper))
            .build()
    }

    /**
     * RestClient counterpart of [apiGatewayRestOperations]: the auth headers of the request being
     * served are passed on; bodies go through the builder's converters.
     */
    @Bean
    fun apiGatewayRestClient(
        apiGatewayAuthInterceptor: ClientHttpRequestInterceptor,
        builder: RestClient.Builder,
    ): RestClient {
        return builder
            .requestInterceptor(apiGatewayAuthInterceptor)
            .build()
    }

    /**
     * RestClient counterpart of [driveFileUploadRestOperations]: streamed uploads and the drive
     * API's plain-string profile ids, without auth headers.
     */
    @Bean
    fun driveFileUploadRestClient(builder: RestClient.Builder): RestClient {
        // Each call creates a new DriveApiObjectMapper, so this client shares no mapper state with
        // the RestOperations variant.
        return builder
            .requestFactory(SimpleClientHttpRequestFactory().apply { setChunkSize(CHUNK_SIZE) })
            .messageConverters(uploadMessageConverters(DriveApiObjectMapper()))
            .build()
    }

    @Bean
    fun driveFileUploadRestOperations(restTemplateBuilder: RestTemplateBuilder): RestOperations {
        // Passes no interceptor, so drive upload requests go out without the copied auth headers.
        return createRestTemplate(restTemplateBuilder, DriveApiObjectMapper())
    }

    @Bean
    fun userImageUploadRestOperations(
        restTemplateBuilder: RestTemplateBuilder,
        objectMapper: ObjectMapper,
        apiGatewayAuthInterceptor: ClientHttpRequestInterceptor,
    ): RestOperations {
        // Same upload setup as the drive variant, but with the application's ObjectMapper and the
        // forwarded auth headers.
        return createRestTemplate(restTemplateBuilder, objectMapper, apiGatewayAuthInterceptor)
    }

    fun createRestTemplate(
        restTemplateBuilder: RestTemplateBuilder,
        objectMapper: ObjectMapper,
        additionalInterceptor: ClientHttpRequestInterceptor? = null,
    ): RestOperations {
        // The request factory is supplied as a lambda, so every built template gets its own
        // factory instance.
        return restTemplateBuilder.requestFactory {
            SimpleClientHttpRequestFactory().apply {
                setChunkSize(CHUNK_SIZE)
            }
        }
            .messageConverters(uploadMessageConverters(objectMapper))
            .let {
                // additionalInterceptors appends to the interceptors already on the builder, while
                // the null default leaves the builder untouched.
                if (additionalInterceptor != null) {
                    it.additionalInterceptors(additionalInterceptor)
                } else {
                    it
                }
            }
            .build()
    }

    /**
     * RestTemplate uses the first converter that accepts a type, so byte arrays, strings,
     * resources and XML sources are matched before Jackson. StringHttpMessageConverter is given
     * UTF-8 because its default charset is ISO-8859-1.
     */
    private fun uploadMessageConverters(objectMapper: ObjectMapper): List<HttpMessageConverter<*>> =
        listOf(
            ByteArrayHttpMessageConverter(),
            StringHttpMessageConverter(UTF_8),
            ResourceHttpMessageConverter(),
            SourceHttpMessageConverter<Source>(),
            AllEncompassingFormHttpMessageConverter().apply {
                // The form converter writes multipart bodies, and these charsets apply to form
                // fields and part headers such as file names.
                setCharset(UTF_8)
                setMultipartCharset(UTF_8)
            },
            MappingJackson2HttpMessageConverter(objectMapper),
        )

    @Bean
    @Scope(
        value = WebApplicationContext.SCOPE_REQUEST,
        proxyMode = ScopedProxyMode.TARGET_CLASS,
    )
    /**
     * The TARGET_CLASS proxy lets singleton clients hold this bean. Each outgoing call then
     * resolves the interceptor bound to the current servlet request, which requires an active
     * request.
     */
    fun apiGatewayAuthInterceptor(request: HttpServletRequest) =
        ClientHttpRequestInterceptor { inRequest, body, execution ->
            execution.execute(inRequest.withAuthHeadersFrom(request), body)
        }

    companion object {
        /**
         * Only these two header names are forwarded, in this order.
         */
        private val AUTH_HEADERS = arrayOf("Authorization", "just-token")

        private const val ONE_KB = 1024

        /**
         * 4 × 1024 gives 4096 bytes per chunk.
         */
        private const val CHUNK_SIZE = 4 * ONE_KB

        /**
         * apply mutates and returns the same outgoing request, and headers.add appends, so any
         * value already present stays next to the copied one.
         */
        private fun HttpRequest.withAuthHeadersFrom(from: HttpServletRequest): HttpRequest = apply {
            AUTH_HEADERS.forEach { header -> headers.add(header, from.getHeader(header)) }
        }
    }
}
