package de.braretix.chat.config

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.EnableScheduling

/**
 * Enables scheduled tasks on the primary cluster node.
 */
@Configuration
@EnableScheduling
@ConditionalOnProperty(name = ["service.cluster-position"], havingValue = "PRIMARY")
@Profile("!openapi")
class SchedulerConfiguration
