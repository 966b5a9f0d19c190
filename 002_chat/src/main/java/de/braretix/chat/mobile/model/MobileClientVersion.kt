/*
 * Identifies which mobile app sent an HTTP request and checks whether its version is still
 * accepted. toClientVersion reads the User-Agent header, tries four patterns in turn and turns the
 * captured version into one Long. Android versions are used as the raw number, while iOS versions
 * are folded from major.minor.bugfix. validate compares that number with the client's minimum,
 * which the same folding functions derive lazily from the enum's minVersion string.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.exception.ValidationException
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

data class MobileClientVersion(
    val client: Client,
    val versionCode: Long,
) {
    enum class Client(
        val minVersion: String,
    ) {
        ANDROID_CONNECT(minVersion = "n.a."),
        ANDROID_SOCIAL(minVersion = "8.1.1.0"),
        IOS_CONNECT(minVersion = "n.a."),
        IOS_SOCIAL(minVersion = "5.4.0"),
        UNKNOWN(minVersion = "n.a.");

        val minVersionCode by lazy {
            when (this) {
                ANDROID_SOCIAL -> androidVersionCode(minVersion)
                IOS_SOCIAL -> iosVersionCode(minVersion)
                ANDROID_CONNECT, IOS_CONNECT -> Long.MAX_VALUE
                UNKNOWN -> Long.MIN_VALUE
            }
        }

        companion object {

            /**
             * Needs at least four dot-separated numeric parts. Fewer parts throw
             * IndexOutOfBoundsException, and non-digit parts throw NumberFormatException.
             */
            fun androidVersionCode(versionString: String): Long {
                val parts = versionString.split(".")
                val major = parts[0].toLong()
                val minor = parts[1].toLong()
                val patch = parts[2].toLong()
                val build = parts[3].toLong()
                // folds the four version parts into a single comparable number
                return major * 10000L + minor * 1000L + patch * 100L + build
            }

            /**
             * Reuses the iOS request parser, so an unparseable string yields -1 instead of
             * throwing.
             */
            fun iosVersionCode(versionString: String): Long = iosClientVersion(IOS_SOCIAL, versionString).versionCode
        }
    }

    /**
     * Connect clients are rejected whatever their version. UNKNOWN always passes because its
     * minimum is Long.MIN_VALUE. A Social client whose version failed to parse carries -1 and
     * fails.
     */
    fun validate() {
        when (client) {
            Client.ANDROID_CONNECT,
            Client.IOS_CONNECT,
            -> throw ValidationException("The Connect app is not supported anymore.")
            else -> {
                ValidationException.validate(versionCode >= client.minVersionCode) {
                    "The app version code is too low. Found version $versionCode, min version for $client is ${client.minVersion}"
                }
            }
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(MobileClientVersion::class.java)

        private val ANDROID_CONNECT_VERSION_CODE_REGEX = "\\bJustConnect/(\\d+)\\b.*\\(Android/.*".toRegex()

        private val ANDROID_SOCIAL_VERSION_CODE_REGEX = "\\bJustSocial/(\\d+)\\b.*\\(Android/.*".toRegex()

        private val IOS_CONNECT_VERSION_CODE_REGEX =
            "\\bJustConnect/(\\d+\\.\\d+(?:\\.\\d+)?) Build/\\d+ iOS/".toRegex()

        private val IOS_SOCIAL_VERSION_CODE_REGEX =
            "\\bJustSocial/(\\d+\\.\\d+(?:\\.\\d+)?) Build/\\d+ iOS/".toRegex()

        private val IOS_APP_VERSION_REGEX = "(\\d+)\\.(\\d+)(?:\\.(\\d+))?".toRegex()

        /**
         * True for every recognised app, even one whose version failed to parse. Only a missing or
         * unmatched User-Agent gives false.
         */
        fun HttpServletRequest.isFromMobile(): Boolean = toClientVersion().client.let {
            when (it) {
                Client.ANDROID_CONNECT,
                Client.ANDROID_SOCIAL,
                Client.IOS_CONNECT,
                Client.IOS_SOCIAL,
                -> true
                Client.UNKNOWN -> false
            }
        }

        val UNKNOWN_CLIENT_VERSION = MobileClientVersion(
            Client.UNKNOWN,
            versionCode = 0,
        )

        /**
         * The first matching pattern wins: Android is tried before iOS, and within each platform
         * Connect is tried before Social.
         */
        fun HttpServletRequest.toClientVersion(): MobileClientVersion {
            val userAgent = getHeader("User-Agent") ?: return UNKNOWN_CLIENT_VERSION

            findVersionCode(ANDROID_CONNECT_VERSION_CODE_REGEX, userAgent)?.let {
                return androidClientVersion(Client.ANDROID_CONNECT, it)
            }

            findVersionCode(ANDROID_SOCIAL_VERSION_CODE_REGEX, userAgent)?.let {
                return androidClientVersion(Client.ANDROID_SOCIAL, it)
            }

            findVersionCode(IOS_CONNECT_VERSION_CODE_REGEX, userAgent)?.let {
                return iosClientVersion(Client.IOS_CONNECT, it)
            }
            findVersionCode(IOS_SOCIAL_VERSION_CODE_REGEX, userAgent)?.let {
                return iosClientVersion(Client.IOS_SOCIAL, it)
            }

            return UNKNOWN_CLIENT_VERSION
        }

        /**
         * The captured value is all digits, so parsing fails only when it overflows a Long.
         */
        private fun androidClientVersion(client: Client, versionString: String) = try {
            MobileClientVersion(client, versionCode = versionString.toLong())
        } catch (e: NumberFormatException) {
            LOG.warn("Android version code $versionString cannot be parsed as Long.")
            unknownClientVersion(client)
        }

        /**
         * Keeps the detected client but uses -1, which is below every Social minimum.
         */
        private fun unknownClientVersion(client: Client) = MobileClientVersion(client, versionCode = -1)

        private fun iosClientVersion(client: Client, versionString: String): MobileClientVersion {
            val matchResult = IOS_APP_VERSION_REGEX.find(versionString)

            if (matchResult == null ||
                matchResult.groupValues.size < 3
            ) {
                LOG.warn("Version code \"$versionString\" cannot be parsed.")
                return unknownClientVersion(client)
            }

            // An absent bugfix part comes out as an empty string and counts as 0. For example,
            // "5.4" becomes 5 * 1000000 + 4 * 1000 + 0 = 5004000.
            val (majorVersionString, minorVersionString, bugfixVersionString) = matchResult.destructured

            return try {
                val versionCode =
                    majorVersionString.toLong() * 1000000 +
                            minorVersionString.toLong() * 1000 +
                            bugfixVersionString.ifBlank { "0" }.toLong()

                MobileClientVersion(client, versionCode)
            } catch (e: NumberFormatException) {
                LOG.warn("Version code \"$versionString\" cannot be parsed.")
                unknownClientVersion(client)
            }
        }

        /**
         * Returns the first capture group, or null when the pattern does not match or the group is
         * blank.
         */
        private fun findVersionCode(regex: Regex, userAgent: String) = regex.find(
            userAgent,
        )?.let { it.groupValues[1].ifBlank { null } }
    }
}
