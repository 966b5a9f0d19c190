/*
 * Stand-in for the outside client library de.braretix.kafka.client (not served by any registry):
 * only the members that 002_chat and 004_notificationclient call, working on kafka-clients.
 */
package de.braretix.kafka.client;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Sends through the given producer. The callers also hand in a factory of single-partition
 * consumers and a poll timeout; sending needs neither.
 */
public class KafkaCleaningProducerImpl<K, V> implements KafkaCleaningProducer<K, V> {

    private final Producer<K, V> _producer;

    public KafkaCleaningProducerImpl(Producer<K, V> producer,
                                     Function<TopicPartition, ? extends Consumer<K, V>> consumerFactory) {
        this(producer, consumerFactory, null);
    }

    public KafkaCleaningProducerImpl(Producer<K, V> producer,
                                     Function<TopicPartition, ? extends Consumer<K, V>> consumerFactory,
                                     Duration pollTimeout) {
        _producer = producer;
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
        return _producer.send(record);
    }

    @Override
    public void close() {
        _producer.close();
    }

    /**
     * A string consumer assigned to the one partition, without a group, reading from the start.
     */
    public static Consumer<String, String> createStringConsumer(TopicPartition topicPartition, Properties properties) {
        final Properties config = new Properties();
        if (properties != null) {
            config.putAll(properties);
        }
        config.remove("group.id");
        config.put("enable.auto.commit", "false");
        config.put("auto.offset.reset", "earliest");
        final KafkaConsumer<String, String> consumer =
                new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer());
        consumer.assign(List.of(topicPartition));
        return consumer;
    }

}
