package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

/**
 * JPA entity for profile mail settings.
 */
@Entity
@Table(name = "MailSettings")
data class DbMailSettings(
    @Id
    var profileId: String,

    var mailDeliveryEnabled: Boolean?,

    var lastMailDeliveryDate: Instant?,
) : DbAuditModel()
