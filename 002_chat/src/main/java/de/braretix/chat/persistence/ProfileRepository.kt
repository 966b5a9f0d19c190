/*
 * Gives plain create, read, update and delete access to profiles keyed by string id.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbProfile
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ProfileRepository : JpaRepository<DbProfile, String>
