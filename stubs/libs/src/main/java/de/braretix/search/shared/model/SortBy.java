/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its callers (002_chat model/SearchSortType.kt).
 */
package de.braretix.search.shared.model;

public enum SortBy {
    SCORE,
    MODIFY_DATE,
    NAME
}
