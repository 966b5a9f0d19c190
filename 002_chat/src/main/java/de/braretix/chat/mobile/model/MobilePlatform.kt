/*
 * Lists the mobile platforms; parsing upper-cases the text, so letter case is ignored, and an
 * unknown name throws.
 */
package de.braretix.chat.mobile.model

enum class MobilePlatform {
    ANDROID,
    IOS,
    ;

    companion object {
        fun String.toMobilePlatform(): MobilePlatform {
            return MobilePlatform.valueOf(uppercase())
        }
    }
}
