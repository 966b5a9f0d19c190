/*
 * Validates a Notification, serializes it and publishes it as a String key and value record to one
 * fixed topic. dispatchNotification runs the steps in order: check, serialize with the topic name,
 * build the key from the notification id, send. When the constructor got null, the checks and
 * serialization still run but the record is dropped.
 */
package de.braretix.notificationclient;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.notificationclient.model.Notification;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;

@ParametersAreNonnullByDefault
public class NotificationKafkaProducer implements NotificationProducer {

    public static final String TOPIC = "just.notification.dispatch";
    public static final String NOTIFICATION_KEY_PREFIX = "NOTIFICATION,";

    private final KafkaCleaningProducer<String, String> _kafkaProducer;
    private final NotificationSerializer _serializer = new NotificationSerializer();

    public NotificationKafkaProducer(@Nullable KafkaCleaningProducer<String, String> kafkaProducer) {
        _kafkaProducer = kafkaProducer;
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks run even with JVM
     * assertions off; no receivers, or a null or empty default title or text, stops the dispatch
     * before serializing.
     */
    private static void assertValid(final Notification notification) throws AssertionError {
        if (notification.getReceivers().isEmpty()) {
            throw new AssertionError("Receivers must not be empty.");
        }
        if (Strings.isNullOrEmpty(notification.getDefaultTitle())
                || Strings.isNullOrEmpty(notification.getDefaultText())) {
            throw new AssertionError("Notification default title and default text must not be blank.");
        }
    }

    @Override
    public void dispatchNotification(final Notification notification) {
        assertValid(notification);
        final byte[] serialized = _serializer.serialize(TOPIC, notification);
        // The bytes are decoded as UTF-8 text because the producer's value type is String.
        send(recordKey(notification), new String(serialized, Charsets.UTF_8));
    }

    @Nonnull
    private static String recordKey(final Notification notification) {
        // For example an id of 123e4567-e89b-12d3-a456-426614174000 gives the key
        // NOTIFICATION,123e4567-e89b-12d3-a456-426614174000.
        return NOTIFICATION_KEY_PREFIX + notification.getId().toString();
    }

    private void send(final String key, @Nullable final String value) {
        if (_kafkaProducer != null) {
            _kafkaProducer.send(new ProducerRecord<>(TOPIC, key, value));
        }
    }

}
