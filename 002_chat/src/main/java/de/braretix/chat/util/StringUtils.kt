package de.braretix.chat.util

/**
 * Content types are compared case-insensitively by their top-level type; null is no image.
 */
fun String?.isImageContentType(): Boolean = this?.startsWith("image/", ignoreCase = true) == true

fun String?.isVideoContentType(): Boolean = this?.startsWith("video/", ignoreCase = true) == true

fun String?.isAudioContentType(): Boolean = this?.startsWith("audio/", ignoreCase = true) == true

/**
 * The part after the last slash of a path or URL, without query or fragment; for example
 * "https://host/images/abc?size=1" gives "abc". A string without slash is returned as it is.
 */
fun String.getLastPathSegment(): String = substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
