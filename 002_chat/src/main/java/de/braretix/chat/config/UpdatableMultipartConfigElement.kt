package de.braretix.chat.config

import jakarta.servlet.MultipartConfigElement
import org.springframework.util.unit.DataSize

/**
 * Multipart limits built anew by the refresh-scoped bean in [MultipartConfiguration], so a changed
 * upload limit applies without a restart. A single file may take up the whole request size.
 */
class UpdatableMultipartConfigElement(
    location: String?,
    maxRequestSize: DataSize,
    fileSizeThreshold: Int,
) : MultipartConfigElement(location, maxRequestSize.toBytes(), maxRequestSize.toBytes(), fileSizeThreshold)
