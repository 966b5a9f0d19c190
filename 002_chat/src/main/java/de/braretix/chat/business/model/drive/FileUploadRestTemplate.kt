/*
 * Builds a RestTemplate for uploading a set of multipart files and sizes its streaming to the
 * request's total length. createFor adds up the file sizes and passes the total to the
 * constructor. The init block then installs a SimpleClientHttpRequestFactory that switches to a
 * small chunk size only for large uploads. The message converters are fixed when the template is
 * constructed, with UTF-8 text and form handling and the caller's ObjectMapper for JSON. An
 * optional interceptor can be attached before the template is returned.
 */
package de.braretix.chat.business.model.drive

import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.charset.StandardCharsets
import javax.xml.transform.Source
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.http.converter.ByteArrayHttpMessageConverter
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.ResourceHttpMessageConverter
import org.springframework.http.converter.StringHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter
import org.springframework.http.converter.xml.SourceHttpMessageConverter
import org.springframework.web.client.RestTemplate
import org.springframework.web.multipart.MultipartFile

/**
 * contentLength is used only to pick the chunk size. The converter list comes from a companion
 * function because the superclass constructor needs it before the instance exists.
 */
class FileUploadRestTemplate(contentLength: Long, objectMapper: ObjectMapper) : RestTemplate(converters(objectMapper)) {

    init {
        // This replaces the default request factory that RestTemplate creates.
        requestFactory = requestFactory(contentLength)
    }

    private fun requestFactory(contentLength: Long): SimpleClientHttpRequestFactory {
        val requestFactory = SimpleClientHttpRequestFactory()
        // Above 10 MB (10 * 1024 * 1024 bytes) the body is streamed in 4096-byte chunks; at or
        // below it, the default chunk size is kept (Spring 6.1+ never buffers the body).
        if (contentLength > MAX_BUFFER_CACHE) {
            requestFactory.setChunkSize(CHUNK_SIZE)
        }
        return requestFactory
    }

    companion object {
        private const val ONE_KB = 1024
        /**
         * The value is widened to Long so that MAX_BUFFER_CACHE compares directly with the Long
         * contentLength without Int arithmetic.
         */
        private const val ONE_MB = (ONE_KB * ONE_KB).toLong()
        private const val MAX_BUFFER_CACHE = 10 * ONE_MB
        private const val CHUNK_SIZE = 4096

        private fun converters(objectMapper: ObjectMapper): List<HttpMessageConverter<*>> {
            // This converter writes both form fields and multipart bodies, and the multipart
            // charset applies to part headers such as file names.
            val converter = AllEncompassingFormHttpMessageConverter()
            converter.setCharset(StandardCharsets.UTF_8)
            converter.setMultipartCharset(StandardCharsets.UTF_8)
            // RestTemplate uses the first converter that accepts a type. Because of this order,
            // byte arrays and strings are written raw before Jackson could serialize them as JSON.
            return listOf(
                ByteArrayHttpMessageConverter(),
                StringHttpMessageConverter(StandardCharsets.UTF_8),
                ResourceHttpMessageConverter(),
                SourceHttpMessageConverter<Source>(),
                converter,
                MappingJackson2HttpMessageConverter(objectMapper)
            )
        }

        fun createFor(
            files: List<MultipartFile>,
            objectMapper: ObjectMapper,
            additionalInterceptor: ClientHttpRequestInterceptor? = null,
        ): FileUploadRestTemplate {
            // An empty list gives 0, so the default chunk size is kept. For example, two 6 MB
            // files give 12,582,912 bytes, which is above 10,485,760, so 4096-byte chunks are
            // used.
            val contentLength = files.sumOf(MultipartFile::getSize)
            val template = FileUploadRestTemplate(contentLength, objectMapper)
            // The interceptor is appended after any existing interceptors, and null adds none.
            additionalInterceptor?.let { template.interceptors.add(it) }
            return template
        }
    }

}
