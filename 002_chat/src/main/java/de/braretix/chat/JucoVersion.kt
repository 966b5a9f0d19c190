/*
 * Holds a version string as a compile-time constant that is inlined wherever it is read.
 */
package de.braretix.chat

object JucoVersion {
    const val VALUE: String = "24.8.8-4140"
}
