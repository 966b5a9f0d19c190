/*
 * Declares the Kafka producer and the REST template that the admin jobs use to hand their work to
 * other servers.
 */
package de.braretix.onx.admin;

import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.client.RestTemplate;

/**
 * The clients of the servers that the admin jobs hand their work to: Kafka, and the other
 * services' internal REST APIs.
 */
@Configuration
public class AdminServersConfiguration {

  /**
   * Created only on first use, and closed when the context shuts down.
   */
  @Bean(destroyMethod = "close")
  @Lazy
  public Producer<String, String> adminKafkaProducer(
      @Value("${spring.kafka.bootstrap-servers}") final String bootstrapServers) {
    // Keys and values are plain strings. acks=all waits for all in-sync replicas, and send blocks
    // at most 10 seconds before it fails.
    return new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
        ProducerConfig.ACKS_CONFIG, "all", ProducerConfig.MAX_BLOCK_MS_CONFIG, 10_000), new StringSerializer(),
        new StringSerializer());
  }

  @Bean
  public RestTemplate adminRestTemplate(final RestTemplateBuilder builder) {
    // Built from Spring Boot's shared builder, so it gets the converters and customizers
    // configured there.
    return builder.build();
  }
}
