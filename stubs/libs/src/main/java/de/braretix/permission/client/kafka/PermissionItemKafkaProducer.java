/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat config/PermissionConfiguration), on kafka-clients.
 */
package de.braretix.permission.client.kafka;

import java.time.Clock;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.RecordMetadata;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;

/**
 * Publishes the items that permissions are given on, on {@link #TOPIC} keyed by item id:
 * {@code {"itemId": "CHAT,<uuid>", "parentItemId": "TENANT,<uuid>" or null, "timestamp": ...}};
 * a removed item is a tombstone (null value), and its role assignments go with it.
 */
@ParametersAreNonnullByDefault
public class PermissionItemKafkaProducer extends AbstractPermissionKafkaProducer {

    public static final String TOPIC = "just.permission.items";

    public PermissionItemKafkaProducer(KafkaCleaningProducer<String, String> kafkaProducer,
                                       PermissionOffsetChecker offsetChecker, Clock clock) {
        super(kafkaProducer, offsetChecker, clock);
    }

    /**
     * Creates or replaces the item; it inherits the role assignments of its parent.
     */
    @Nonnull
    public Future<RecordMetadata> publishItem(String itemId, @Nullable String parentItemId) {
        return send(TOPIC, itemId, newRecord().put("itemId", itemId).put("parentItemId", parentItemId));
    }

    @Nonnull
    public Future<RecordMetadata> removeItem(String itemId) {
        return send(TOPIC, itemId, null);
    }

}
