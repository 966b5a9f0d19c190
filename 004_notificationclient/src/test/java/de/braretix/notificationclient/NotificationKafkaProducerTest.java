/*
 * Runs the notification producer against an embedded one-broker Kafka. One notification is sent
 * and then read back from partition 0 to check its key and JSON. Other cases show that a missing
 * receiver, an empty title or an empty text fails with an AssertionError, and that the
 * deserializer rejects an empty JSON object.
 */
package de.braretix.notificationclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braretix.kafka.client.KafkaCleaningProducerImpl;
import de.braretix.notificationclient.model.Notification;
import de.braretix.notificationclient.model.NotificationType;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

class NotificationKafkaProducerTest {

    private static EmbeddedKafkaKraftBroker _broker;

    @BeforeAll
    static void startBroker() {
        // One broker and one partition, with the topic created up front, so the reader below can
        // assign partition 0 directly.
        _broker = new EmbeddedKafkaKraftBroker(1, 1, NotificationKafkaProducer.TOPIC);
        _broker.afterPropertiesSet();
    }

    @AfterAll
    static void stopBroker() {
        _broker.destroy();
    }

    @Test
    void dispatchedNotificationIsReadBackWithItsKey() {
        final Properties config = new Properties();
        // The producer, the consumers the cleaning producer creates and the reader below all use
        // this config, which sets only the bootstrap address.
        config.put("bootstrap.servers", _broker.getBrokersAsString());
        final Notification notification = Notification.builder(UUID.randomUUID(), "chat", "Chat deleted",
                        "A chat was deleted", NotificationType.CONVERSATION_DELETED)
                .withReceivers(Set.of("PROFILE,1"))
                .withLocalizedTitle(Map.of(Locale.GERMAN, "Chat gelöscht"))
                .build();

        // The try block closes the producer before the record is read back.
        try (KafkaCleaningProducerImpl<String, String> producer = new KafkaCleaningProducerImpl<>(
                new KafkaProducer<>(config, new StringSerializer(), new StringSerializer()),
                partition -> KafkaCleaningProducerImpl.createStringConsumer(partition, config))) {
            new NotificationKafkaProducer(producer).dispatchNotification(notification);
        }

        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(config, new StringDeserializer(),
                new ByteArrayDeserializer())) {
            consumer.assign(List.of(new TopicPartition(NotificationKafkaProducer.TOPIC, 0)));
            consumer.seekToBeginning(consumer.assignment());
            // Polls up to 20 times for 500 ms each, about 10 seconds, and stops at the first
            // non-empty batch; if nothing arrives, next() throws and the test fails.
            ConsumerRecords<String, byte[]> records = ConsumerRecords.empty();
            for (int i = 0; i < 20 && records.isEmpty(); i++) {
                records = consumer.poll(Duration.ofMillis(500));
            }
            final ConsumerRecord<String, byte[]> record = records.iterator().next();
            assertEquals("NOTIFICATION," + notification.getId(), record.key());
            // Decoding with NotificationDeserializer checks that the written JSON reads back to an
            // equal notification, German title included.
            final Notification readBack = new NotificationDeserializer()
                    .deserialize(NotificationKafkaProducer.TOPIC, record.value());
            assertEquals(notification, readBack);
            assertEquals("Chat gelöscht", readBack.getLocalizedTitle().get(Locale.GERMAN));
        }
    }

    @Test
    void invalidNotificationsAreRejected() {
        // The inner producer is null, so any check that passes would end in a NullPointerException
        // instead of the expected AssertionError.
        final NotificationKafkaProducer producer = new NotificationKafkaProducer(null);
        final UUID tenantId = UUID.randomUUID();
        // No receivers here; the next two cases have a receiver but an empty title, then an empty
        // text.
        assertThrows(AssertionError.class, () -> producer.dispatchNotification(
                Notification.builder(tenantId, "chat", "title", "text", NotificationType.CONVERSATION_DELETED).build()));
        assertThrows(AssertionError.class, () -> producer.dispatchNotification(
                Notification.builder(tenantId, "chat", "", "text", NotificationType.CONVERSATION_DELETED)
                        .withReceivers(Set.of("PROFILE,1")).build()));
        assertThrows(AssertionError.class, () -> producer.dispatchNotification(
                Notification.builder(tenantId, "chat", "title", "", NotificationType.CONVERSATION_DELETED)
                        .withReceivers(Set.of("PROFILE,1")).build()));
    }

    @Test
    void malformedJsonFailsToDeserialize() {
        assertThrows(IllegalArgumentException.class,
                () -> new NotificationDeserializer().deserialize(NotificationKafkaProducer.TOPIC, "{}".getBytes()));
    }
}
