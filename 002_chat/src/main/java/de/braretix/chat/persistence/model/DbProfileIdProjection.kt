/*
 * Read-only view that carries only a profile id string.
 */
package de.braretix.chat.persistence.model

interface DbProfileIdProjection {

    val profileId: String

}
