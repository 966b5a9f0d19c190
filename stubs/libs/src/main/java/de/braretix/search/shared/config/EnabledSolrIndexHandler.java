/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its callers (002_chat config/SolrConfigurationWithoutSsl,
 * kafka/search/CommonCoreSearchUpdateIndexProducer).
 */
package de.braretix.search.shared.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Adds the {@link de.braretix.search.shared.SolrIndexQueue} bean; the context must hold a
 * {@code KafkaCleaningProducer<String, String>} and a
 * {@link de.braretix.search.shared.SearchConfigProvider}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(SolrIndexHandlerConfiguration.class)
public @interface EnabledSolrIndexHandler {
}
