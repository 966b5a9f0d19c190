/*
 * SLF4J logger for the receiver's class; companion objects log under their enclosing class.
 */
package de.braretix.chat.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T : Any> T.logger(): Logger = LoggerFactory.getLogger(if (T::class.isCompanion) T::class.java.enclosingClass else T::class.java)
