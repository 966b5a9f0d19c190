/*
 * Provides ProfileId.toCanonicalId as a reusable ProfileId-to-String function object.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

private object ProfileIdToCanonicalId : (ProfileId) -> String {
    override fun invoke(id: ProfileId) = id.toCanonicalId()
}
