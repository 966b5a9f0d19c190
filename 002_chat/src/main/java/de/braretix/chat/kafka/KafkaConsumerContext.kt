/*
 * Lets batch processing queue callbacks that run after its offsets are committed.
 */
package de.braretix.chat.kafka

interface KafkaConsumerContext {
    fun afterCommit(afterCommit: Runnable)
}
