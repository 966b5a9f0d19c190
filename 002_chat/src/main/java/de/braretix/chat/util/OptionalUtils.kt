package de.braretix.chat.util

import java.util.Optional

// yields an empty Optional if the value is not an R
inline fun <reified R> Optional<*>.filterIsInstance(): Optional<R> = map { it as? R }
