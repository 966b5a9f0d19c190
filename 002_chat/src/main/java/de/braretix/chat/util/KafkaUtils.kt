/*
 * drops consumer records whose key or value failed to deserialize, detecting this through the
 * exception headers that Spring Kafka's error-handling deserializer attaches, and logs each
 * failure with its offset and partition.
 */
package de.braretix.chat.util

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> {
    // the logger is named after the runtime class of the records collection.
    val log = LogAccessor(this::class.java)
    return filter {
        val keyDeserializationException = SerializationUtils.getExceptionFromHeader(it, "springDeserializerExceptionKey", log)
        if (keyDeserializationException != null) {
            log.error(keyDeserializationException, "Skip Record at offset ${it.offset()} on partition ${it.partition()}. Failed to deserialize record key.")
        }

        val valueDeserializationException = SerializationUtils.getExceptionFromHeader(it, "springDeserializerExceptionValue", log)
        if (valueDeserializationException != null) {
            log.error(valueDeserializationException, "Skip Record at offset ${it.offset()} on partition ${it.partition()}. Failed to deserialize record value.")
        }

        // both headers are checked before deciding, so a record that fails on key and value logs
        // two errors.
        valueDeserializationException == null && keyDeserializationException == null
    }
}
