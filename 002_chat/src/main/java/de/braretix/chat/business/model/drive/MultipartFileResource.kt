/*
 * Adapts an uploaded multipart file to Spring's Resource abstraction, so it can be passed wherever
 * a Resource is expected.
 */
package de.braretix.chat.business.model.drive

import java.io.InputStream
import org.springframework.core.io.AbstractResource
import org.springframework.web.multipart.MultipartFile

class MultipartFileResource(private val attachment: MultipartFile) : AbstractResource() {

    override fun getInputStream(): InputStream = attachment.inputStream

    /**
     * A missing original filename becomes an empty string, here and in getFilename.
     */
    override fun getDescription(): String = attachment.originalFilename ?: ""

    override fun getFilename(): String = attachment.originalFilename ?: ""

    override fun contentLength(): Long = attachment.size

    /**
     * An upload with no content counts as non-existent.
     */
    override fun exists(): Boolean = !attachment.isEmpty

}
