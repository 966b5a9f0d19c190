/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its caller (002_chat kafka/search/CommonCoreSearchUpdateIndexProducer), on
 * kafka-clients.
 */
package de.braretix.search.shared;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;

/**
 * Hands index requests to the next search's indexer, one record per id on {@link #TOPIC}, keyed by
 * the canonical id: {@code {"id": "CHAT,<uuid>", "searchType": "CHAT", "index": "FULL"}}. While
 * the next search is off ({@link SearchConfigProvider#getNextSearchEnabled()}), requests are
 * dropped.
 */
@ParametersAreNonnullByDefault
public class SolrIndexQueue {

    public static final String TOPIC = "just.search.indexQueue";

    private static final Logger LOG = LoggerFactory.getLogger(SolrIndexQueue.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final KafkaCleaningProducer<String, String> _kafkaProducer;
    private final SearchConfigProvider _searchConfigProvider;

    public SolrIndexQueue(KafkaCleaningProducer<String, String> kafkaProducer,
                          SearchConfigProvider searchConfigProvider) {
        _kafkaProducer = kafkaProducer;
        _searchConfigProvider = searchConfigProvider;
    }

    /**
     * Asks for the things to be indexed anew from their source, or removed from the index when
     * they are gone.
     */
    public void queueFullIndex(List<SearchableId> ids, SearchType type) {
        if (!_searchConfigProvider.getNextSearchEnabled()) {
            LOG.debug("Next search is off, not queueing {} ids of type {}", ids.size(), type);
            return;
        }
        for (SearchableId id : ids) {
            final String canonicalId = id.toCanonicalId();
            final String value;
            try {
                value = JSON.writeValueAsString(JSON.createObjectNode()
                        .put("id", canonicalId).put("searchType", type.name()).put("index", "FULL"));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Could not write index request for " + canonicalId, e);
            }
            _kafkaProducer.send(new ProducerRecord<>(TOPIC, canonicalId, value));
        }
    }

}
