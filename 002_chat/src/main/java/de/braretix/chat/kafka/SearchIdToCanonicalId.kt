/*
 * Adapts a SearchId to its canonical string form as a function.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.SearchId

internal object SearchIdToCanonicalId : Function1<SearchId, String> {
    override fun invoke(searchId: SearchId): String = searchId.toCanonicalId()
}
