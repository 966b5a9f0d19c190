/*
 * Lists the permission levels reader, writer and manager as plain constants.
 */
package de.braretix.chat.model

enum class PermissionType {
    READER, WRITER, MANAGER
}
