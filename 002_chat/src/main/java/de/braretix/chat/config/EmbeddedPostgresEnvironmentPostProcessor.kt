package de.braretix.chat.config

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import org.springframework.boot.EnvironmentPostProcessor
import org.springframework.boot.SpringApplication
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.MapPropertySource

/**
 * Activated by the "embeddedPostgres" profile. Starts a zonky embedded
 * PostgreSQL, registers a JVM shutdown hook to stop it, and injects datasource
 * properties into the environment with highest precedence.
 */
class EmbeddedPostgresEnvironmentPostProcessor : EnvironmentPostProcessor {

    override fun postProcessEnvironment(environment: ConfigurableEnvironment, application: SpringApplication) {
        // The check reads only the profiles already active at this point, so profiles activated
        // later never start the database.
        if ("embeddedPostgres" !in environment.activeProfiles) return

        // Starts a real PostgreSQL process on each startup with the profile, before any bean
        // exists, so the datasource properties below can point at it.
        val pg = EmbeddedPostgres.start()
        // The shutdown hook stops the database process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { pg.close() })

        // addFirst makes these values override any datasource settings from application files or
        // the command line.
        environment.propertySources.addFirst(
            MapPropertySource(
                "embeddedPostgres",
                mapOf(
                    "spring.datasource.url" to pg.getJdbcUrl("postgres", "postgres"),
                    "spring.datasource.username" to "postgres",
                    "spring.datasource.password" to "postgres",
                ),
            )
        )
    }
}
