/*
 * Once the bean is constructed, a JCS cache configuration is loaded from a properties file and
 * applied to the unconfigured composite cache manager.
 */
package de.braretix.chat.config

import jakarta.annotation.PostConstruct
import java.io.FileReader
import java.util.Properties
import org.apache.commons.jcs3.engine.control.CompositeCacheManager
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration

@Configuration
class JcsConfiguration(@Value("\${service.jcsConfig:}") private val jcsConfigPath: String?) {

    @PostConstruct
    fun jcsConfigLoader() {
        // The empty default in the placeholder yields a blank path, which skips configuration.
        if (jcsConfigPath.isNullOrBlank()) {
            return
        }
        // The reader is closed even if loading or configuring throws.
        FileReader(jcsConfigPath).use { f ->
            val properties = Properties()
            properties.load(f)
            CompositeCacheManager.getUnconfiguredInstance().configure(properties)
        }
    }
}
