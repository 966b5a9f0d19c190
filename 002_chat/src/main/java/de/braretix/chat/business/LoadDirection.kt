/*
 * Two plain directions, OLDER and NEWER, with no fields or behavior.
 */
package de.braretix.chat.business

enum class LoadDirection {
    OLDER,
    NEWER
}
