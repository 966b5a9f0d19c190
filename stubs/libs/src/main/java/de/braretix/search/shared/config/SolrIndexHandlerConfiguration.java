/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its callers (002_chat config/SolrConfigurationWithoutSsl).
 */
package de.braretix.search.shared.config;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.search.shared.SearchConfigProvider;
import de.braretix.search.shared.SolrIndexQueue;

/**
 * Imported by {@link EnabledSolrIndexHandler}.
 */
@Configuration(proxyBeanMethods = false)
@ParametersAreNonnullByDefault
public class SolrIndexHandlerConfiguration {

    @Bean
    @Nonnull
    public SolrIndexQueue solrIndexQueue(KafkaCleaningProducer<String, String> kafkaProducer,
                                         SearchConfigProvider searchConfigProvider) {
        return new SolrIndexQueue(kafkaProducer, searchConfigProvider);
    }

}
