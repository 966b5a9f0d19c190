package de.braretix.chat.persistence.model

import java.util.UUID

/**
 * Placeholder id for the hidden no-arg constructors of entities; overwritten when a row is loaded.
 */
val ZeroUuid: UUID = UUID(0L, 0L)
