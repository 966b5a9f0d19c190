package de.braretix.chat.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

// takes the place of the liquibase bean so no database migrations run under the openapi profile
@Configuration
@Profile("openapi")
class OpenApiLiquibasePlaceholderConfiguration {

    /**
     * Any object under this name meets dependencies on the liquibase bean by name.
     */
    @Bean("liquibase")
    fun liquibasePlaceholder(): Any {
        return Any()
    }

}
