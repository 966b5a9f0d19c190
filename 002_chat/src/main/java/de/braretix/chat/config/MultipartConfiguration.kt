/*
 * Replaces the servlet multipart settings so that the request size limit follows the drive upload
 * limit plus a fixed margin. Location and file-size threshold still come from the standard
 * multipart properties, but their configured request limit is not used.
 */
package de.braretix.chat.config

import jakarta.annotation.Nonnull
import jakarta.servlet.MultipartConfigElement

import org.springframework.boot.servlet.autoconfigure.MultipartProperties
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.util.unit.DataSize

@Configuration
class MultipartConfiguration(
    private val multipartProperties: MultipartProperties,
    private val driveFileUploadConfigProperties: DriveFileUploadConfigProperties,
) {

    /**
     * RefreshScope rebuilds this element on a configuration refresh, so a changed upload limit
     * yields a new request limit.
     */
    @Bean
    @RefreshScope
    @Nonnull
    fun multipartConfigElement(): MultipartConfigElement {
        val multipartConfig = multipartProperties.createMultipartConfig()
        val location: String? = multipartConfig.location
        // the upload limit plus headroom for the text content sent alongside the file
        val maxRequestSize = DataSize.ofBytes(TEXT_CONTENT_HEADROOM.toBytes() + driveFileUploadConfigProperties.uploadMaxFileSize.toBytes())
        val fileSizeThreshold = multipartConfig.fileSizeThreshold

        return UpdatableMultipartConfigElement(location, maxRequestSize, fileSizeThreshold)
    }

    companion object {
        /**
         * 1 MB is 1,048,576 bytes; with a 10 MB upload limit the request limit becomes 11 MB.
         */
        private val TEXT_CONTENT_HEADROOM = DataSize.ofMegabytes(1)
    }
}
