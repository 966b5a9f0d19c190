/*
 * Reads Kafka record values back into Notification objects by parsing them as JSON with one
 * Jackson mapper shared by all instances, so configure and close have nothing to set up or
 * release.
 */
package de.braretix.notificationclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.braretix.notificationclient.model.Notification;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class NotificationDeserializer implements Deserializer<Notification> {

    /**
     * The Java time module lets Jackson read the Instant timestamp, which it cannot map without
     * it.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public Notification deserialize(String topic, byte[] data) {
        try {
            return JSON_MAPPER.readValue(data, Notification.class);
        } catch (final IOException e) {
            // Jackson read errors extend IOException, including a missing required property, so
            // every parse failure comes out here as an unchecked exception.
            throw new IllegalArgumentException("Failed to deserialize data to Notification", e);
        }
    }

    @Override
    public void close() {
    }

}
