package de.braretix.chat.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.EntityListeners
import jakarta.persistence.MappedSuperclass
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener
import java.time.Instant

/**
 * Audit timestamps of every table, filled by Spring Data JPA auditing (see @EnableJpaAuditing in
 * ApplicationConfiguration) from the millisecond clock. createdAt is not updatable, so mapping a
 * business object without it onto an existing row keeps the stored value.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener::class)
abstract class DbAuditModel {
    /**
     * Stays null until the entity is first persisted; the auditing listener fills it then.
     */
    @CreatedDate
    @Column(updatable = false)
    var createdAt: Instant? = null

    /**
     * Spring Data sets this on insert as well as on every update, so right after creation it
     * equals createdAt.
     */
    @LastModifiedDate
    var updatedAt: Instant? = null
}
