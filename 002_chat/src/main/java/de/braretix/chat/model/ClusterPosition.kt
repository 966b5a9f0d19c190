/*
 * Lists exactly two cluster positions, PRIMARY and SECONDARY.
 */
package de.braretix.chat.model

enum class ClusterPosition {
    PRIMARY,
    SECONDARY,
}
