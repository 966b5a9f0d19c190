/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its caller (002_chat business/SuperopertyConnector). Kotlin, not Java: the caller
 * implements it with `override val nextSearchEnabled`, and a Kotlin property cannot override a
 * Java getter.
 */
package de.braretix.search.shared

/**
 * The search settings of the service, asked on every use (the service may refresh them).
 */
interface SearchConfigProvider {

    /**
     * Whether the next search takes index requests: only then [SolrIndexQueue] passes them on.
     */
    val nextSearchEnabled: Boolean
}
