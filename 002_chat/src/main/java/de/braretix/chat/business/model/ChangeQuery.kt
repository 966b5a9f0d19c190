/*
 * Describes which changes to request: either everything, or only changes since an instant, with
 * optional extra requirements.
 */
package de.braretix.chat.business.model

import java.time.Instant

sealed interface ChangeQuery {

    data object All : ChangeQuery

    data class Changed(
        val since: Instant,
        val requirements: Set<ChangeRequirement> = emptySet(),
    ) : ChangeQuery

    companion object {

        /**
         * All always counts as including uncertain changes, while Changed does so only when
         * INCLUDE_UNCERTAIN is in its requirements, so its empty default excludes them.
         */
        val ChangeQuery.includeUncertain: Boolean
            get() = when (this) {
                All -> true
                is Changed -> ChangeRequirement.INCLUDE_UNCERTAIN in requirements
            }
    }
}
