/*
 * Holds the search hits returned together, in list order, as one result.
 */
package de.braretix.chat.mobile.model

data class MobileSearchResultList(val items: List<MobileSearchResult>)
