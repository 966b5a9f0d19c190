package de.braretix.notificationclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.braretix.notificationclient.model.Notification;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes a Notification as the JSON that NotificationDeserializer reads back; one shared mapper is
 * used for every record.
 */
public class NotificationSerializer implements Serializer<Notification> {

    /**
     * JavaTimeModule writes the Instant timestamp as ISO text, the form the deserializer reads.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * There is nothing to configure or close; the only state is the shared static mapper.
     */
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, Notification data) {
        try {
            return JSON_MAPPER.writeValueAsBytes(data);
        } catch (final JsonProcessingException e) {
            // Serializer.serialize allows no checked exception, so the JSON failure is rethrown
            // unchecked with its cause.
            throw new IllegalArgumentException("Failed to serialize Notification", e);
        }
    }

    @Override
    public void close() {
    }

}
