/*
 * Exposes SearchId canonicalization as a function object, so callers can pass it wherever a
 * (SearchId) -> String is expected.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.SearchId

// function reference to SearchId.toCanonicalId
internal object SearchIdCanonicalizer : (SearchId) -> String {
    override fun invoke(searchId: SearchId): String = searchId.toCanonicalId()
}
