/*
 * Creates two permission Kafka producers, one for permission items and one for multi-role
 * assignments. Both send through the same string producer, selected by qualifier, and share one
 * offset checker.
 */
package de.braretix.chat.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer
import de.braretix.permission.client.rest.EnablePermissionRequestConnector

import java.time.Clock

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@EnablePermissionRequestConnector
@Configuration
class PermissionConfiguration {

    @Bean
    fun permissionItemProducer(
        @Qualifier("KAFKA_STRING_PRODUCER") kafkaProducer: KafkaCleaningProducer<String, String>,
        permissionOffsetChecker: PermissionOffsetChecker
    ): PermissionItemKafkaProducer {
        // Each producer gets the system clock in the JVM default zone, created here rather than
        // taken from a Clock bean as the mobile services do.
        return PermissionItemKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())
    }

    @Bean
    fun multiRoleAssignmentKafkaProducer(
        @Qualifier("KAFKA_STRING_PRODUCER") kafkaProducer: KafkaCleaningProducer<String, String>,
        permissionOffsetChecker: PermissionOffsetChecker
    ): MultiRoleAssignmentKafkaProducer {
        return MultiRoleAssignmentKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())
    }
}
