/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its callers (002_chat model/SearchResult.kt, kafka/search/CommonCoreSearchUpdateIndexProducer).
 */
package de.braretix.search.shared.model;

/**
 * The kinds of things the shared search finds.
 */
public enum SearchType {
    CHAT,
    PROFILE
}
