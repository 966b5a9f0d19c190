/*
 * Keeps HTTP server request observations for URIs containing /internal/monitoring from being
 * recorded, and is active only when tracing export is enabled.
 */
package de.braretix.chat.config

import io.micrometer.observation.ObservationPredicate
import org.springframework.boot.micrometer.tracing.autoconfigure.ConditionalOnEnabledTracingExport
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.server.observation.ServerRequestObservationContext

@Configuration
@ConditionalOnEnabledTracingExport
open class MonitoringConfiguration {
    @Bean
    open fun noUiResourceObservations(): ObservationPredicate {
        return ObservationPredicate { name, context ->
            if ("http.server.requests" != name || context !is ServerRequestObservationContext) {
                return@ObservationPredicate true
            }
            // Requests without a carrier or URI are kept.
            val requestURI = context.carrier?.requestURI ?: return@ObservationPredicate true
            // A match anywhere counts, so /x/internal/monitoring/health is also dropped.
            return@ObservationPredicate !requestURI.contains("/internal/monitoring")
        }
    }
}
