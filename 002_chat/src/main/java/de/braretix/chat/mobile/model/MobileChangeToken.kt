package de.braretix.chat.mobile.model

import de.braretix.chat.exception.InvalidChangeTokenException
import de.braretix.chat.model.TenantId
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets
import kotlin.text.Regex

public data class MobileChangeToken(
    val version: Int = VERSION,
    val timestamp: Instant,
    val clientVersion: Long,
    val tenantId: TenantId,
) {
    /**
     * Example: version 5, millis 1000, client 7 encode "5:1000:7:<uuid>" to Base64.
     */
    public fun encode(): String = "${version}:${timestamp.toEpochMilli()}:$clientVersion:${tenantId.value}".encodeBase64()

    companion object {
        // Any malformed input (bad Base64, no regex match, unparsable number or UUID) surfaces as
        // InvalidChangeTokenException, because each of these throws IllegalArgumentException.
        public fun decode(encodedChangeToken: String): MobileChangeToken =
            try {
                val decodedToken = encodedChangeToken.decodeBase64()
                val matchResult =
                    requireNotNull(TOKEN_REGEX.matchEntire(decodedToken)) {
                        "Unable to parse change token: $encodedChangeToken"
                    }
                // The regex guarantees four digit-only or UUID groups, but toInt and toLong can
                // still overflow on long digit runs.
                val (version, timestampMillis, clientVersion, tenantUuid) = matchResult.destructured
                MobileChangeToken(
                    version = version.toInt(),
                    timestamp = Instant.ofEpochMilli(timestampMillis.toLong()),
                    clientVersion = clientVersion.toLong(),
                    tenantId = TenantId(UUID.fromString(tenantUuid)),
                )
            } catch (ex: IllegalArgumentException) {
                throw InvalidChangeTokenException(ex)
            }

        // URL-safe alphabet so the token can travel in query strings; ISO-8859-1 is enough because
        // the payload is digits, colons and hex.
        private fun String.encodeBase64(): String =
            Base64
                .getUrlEncoder()
                .encodeToString(this.toByteArray(Charsets.ISO_8859_1))

        private fun String.decodeBase64(): String =
            Base64
                .getUrlDecoder()
                .decode(this)
                .toString(Charsets.ISO_8859_1)

        private const val VERSION: Int = 5

        private const val UUID_PATTERN = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"

        // version:timestampMillis:clientVersion:tenantUuid
        private val TOKEN_REGEX = Regex("^(\\d+):(\\d+):(\\d+):($UUID_PATTERN)$")

        const val FIRST_OPTICON_VERSION = 5
    }
}
