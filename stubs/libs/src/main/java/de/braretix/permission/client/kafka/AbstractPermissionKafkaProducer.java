/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat config/PermissionConfiguration), on kafka-clients.
 */
package de.braretix.permission.client.kafka;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;

/**
 * Publishes JSON records, keyed by item id, for the permission service, and waits until it has
 * consumed them. Every record carries the "timestamp" (ISO-8601) of the given clock.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractPermissionKafkaProducer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Duration CHECK_INTERVAL = Duration.ofMillis(200);

    private final KafkaCleaningProducer<String, String> _kafkaProducer;
    private final PermissionOffsetChecker _offsetChecker;
    private final Clock _clock;

    protected AbstractPermissionKafkaProducer(KafkaCleaningProducer<String, String> kafkaProducer,
                                              PermissionOffsetChecker offsetChecker, Clock clock) {
        _kafkaProducer = kafkaProducer;
        _offsetChecker = offsetChecker;
        _clock = clock;
    }

    /**
     * Blocks until the permission service has consumed all the given records, e.g. what a
     * republication has sent.
     *
     * @throws TimeoutException when that takes longer than the timeout
     * @throws IllegalStateException when a record could not be sent or the service not be asked
     */
    public void awaitConsumed(Collection<? extends Future<RecordMetadata>> sent, Duration timeout)
            throws InterruptedException, TimeoutException {
        final Instant deadline = _clock.instant().plus(timeout);
        final Map<TopicPartition, Long> lastOffsets = new HashMap<>();
        for (Future<RecordMetadata> future : sent) {
            final RecordMetadata metadata;
            try {
                metadata = future.get(Math.max(0, Duration.between(_clock.instant(), deadline).toMillis()),
                        TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                throw new IllegalStateException("A permission record was not sent", e.getCause());
            }
            lastOffsets.merge(new TopicPartition(metadata.topic(), metadata.partition()), metadata.offset(), Math::max);
        }
        for (Map.Entry<TopicPartition, Long> lastOffset : lastOffsets.entrySet()) {
            while (!_offsetChecker.isConsumed(lastOffset.getKey(), lastOffset.getValue())) {
                if (!_clock.instant().isBefore(deadline)) {
                    throw new TimeoutException("The permission service has not consumed " + lastOffset.getKey()
                            + " up to offset " + lastOffset.getValue() + " within " + timeout);
                }
                Thread.sleep(CHECK_INTERVAL.toMillis());
            }
        }
    }

    /**
     * @return a record object with the timestamp, to fill in
     */
    @Nonnull
    protected ObjectNode newRecord() {
        return JSON.createObjectNode().put("timestamp", _clock.instant().toString());
    }

    /**
     * @param value null for a tombstone
     */
    @Nonnull
    protected Future<RecordMetadata> send(String topic, String key, @Nullable ObjectNode value) {
        try {
            return _kafkaProducer.send(new ProducerRecord<>(topic, key,
                    value == null ? null : JSON.writeValueAsString(value)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write permission record " + key, e);
        }
    }

}
