/*
 * Maps every chat profile id to Instant.EPOCH and ignores the id.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.model.ChatProfileId
import java.time.Instant

object EpochReadDateProvider: (ChatProfileId) -> Instant by { Instant.EPOCH }
