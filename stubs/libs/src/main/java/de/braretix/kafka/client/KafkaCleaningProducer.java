/*
 * Stand-in for the outside client library de.braretix.kafka.client (not served by any registry):
 * only the members that 002_chat and 004_notificationclient call, working on kafka-clients.
 */
package de.braretix.kafka.client;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * A Kafka producer that the services share for all their topics.
 */
public interface KafkaCleaningProducer<K, V> extends AutoCloseable {

    Future<RecordMetadata> send(ProducerRecord<K, V> record);

    @Override
    void close();

}
