/*
 * Names the actions an item role can be granted, each carrying its literal action string.
 */
package de.braretix.chat.model

enum class PermissionAction(val actionName: String) {
    USE("USE"),
    READ("READ"),
    WRITE("WRITE"),
    MANAGE("MANAGE")
}
