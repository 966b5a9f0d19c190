/*
 * Sealed base for ids holding a UUID; fromCanonicalId lets Id.fromCanonicalId extract the value
 * string, then parses it with UUID.fromString for the creator.
 */
package de.braretix.chat.model

import java.util.UUID

sealed class UuidId : AnyId() {
    abstract override val value: UUID

    companion object {
        fun <ID : UuidId> fromCanonicalId(canonicalId: String, creator: (UUID) -> ID): ID {
            return Id.fromCanonicalId(canonicalId) { value -> creator(UUID.fromString(value)) }
        }
    }
}
