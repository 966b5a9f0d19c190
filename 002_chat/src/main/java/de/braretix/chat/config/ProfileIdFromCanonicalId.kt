/*
 * Turns ProfileId.fromCanonicalId into a String-to-ProfileId function by delegating invoke to the
 * companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

private class ProfileIdFromCanonicalId(private val receiver: ProfileId.Companion) : (String) -> ProfileId by receiver::fromCanonicalId
