/*
 * Packs a sync token's version, epoch-millisecond timestamp, client version and tenant UUID into
 * one colon-separated string, then into URL-safe Base64, and parses that text back. encode and
 * decode are inverses over this format. toString, fromString and the JSON helper all route through
 * them, so the encoded text is the only outward form. Malformed input surfaces as
 * InvalidChangeTokenException.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.exception.InvalidChangeTokenException
import de.braretix.chat.model.TenantId
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets
import kotlin.text.Regex

public data class MobileSyncToken(
    val version: Int = VERSION,
    val timestamp: Instant,
    val clientVersion: Long,
    val tenantId: TenantId,
) {
    /**
     * For example, version 5, millis 1000 and client version 7 give "5:1000:7:" followed by the
     * UUID text, before Base64 encoding.
     */
    public fun encode(): String = "${version}:${timestamp.toEpochMilli()}:$clientVersion:${tenantId.value}".encodeBase64()

    /**
     * The text form is the encoded token, as for the id types, so request parameters bind both ways.
     */
    override fun toString(): String = encode()

    companion object {
        public fun decode(encodedChangeToken: String): MobileSyncToken =
            try {
                // The URL decoder rejects non-Base64 input with IllegalArgumentException.
                // ISO-8859-1 maps every byte to one character, so unexpected bytes fail the
                // pattern match instead.
                val decodedToken = encodedChangeToken.decodeBase64()
                val matchResult =
                    requireNotNull(TOKEN_REGEX.matchEntire(decodedToken)) {
                        "Unable to parse change token: $encodedChangeToken"
                    }
                val (version, timestampMillis, clientVersion, tenantUuid) = matchResult.destructured
                MobileSyncToken(
                    version = version.toInt(),
                    timestamp = Instant.ofEpochMilli(timestampMillis.toLong()),
                    clientVersion = clientVersion.toLong(),
                    tenantId = TenantId(UUID.fromString(tenantUuid)),
                )
            } catch (ex: IllegalArgumentException) {
                throw InvalidChangeTokenException(ex)
            }

        /**
         * Reads a token from JSON or a request parameter, the same as [decode].
         */
        public fun fromString(encodedChangeToken: String): MobileSyncToken = decode(encodedChangeToken)

        /**
         * Writes a token to JSON in its encoded form.
         */
        public fun mobileSyncTokenToJson(token: MobileSyncToken): String = token.encode()

        private fun String.encodeBase64(): String =
            Base64
                .getUrlEncoder()
                .encodeToString(this.toByteArray(Charsets.ISO_8859_1))

        private fun String.decodeBase64(): String =
            Base64
                .getUrlDecoder()
                .decode(this)
                .toString(Charsets.ISO_8859_1)

        // This is written into new tokens by default; decode keeps whatever version digits the
        // token carries.
        private const val VERSION: Int = 5

        private const val UUID_PATTERN = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"

        // version:timestampMillis:clientVersion:tenantUuid
        private val TOKEN_REGEX = Regex("^(\\d+):(\\d+):(\\d+):($UUID_PATTERN)$")

        const val FIRST_OPTICON_VERSION = 5
    }
}
