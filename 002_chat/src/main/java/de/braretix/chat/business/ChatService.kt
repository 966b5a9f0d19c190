package de.braretix.chat.business

import org.springframework.data.jpa.domain.Specification

/**
 * A null other leaves this unchanged; a null result from and also falls back to this.
 */
private infix fun <T : Any> Specification<T>.andIfPresent(other: Specification<T>?): Specification<T> = if (other != null) and(other) ?: this else this
