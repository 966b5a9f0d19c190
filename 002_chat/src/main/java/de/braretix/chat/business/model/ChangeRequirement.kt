package de.braretix.chat.business.model

/**
 * Extra conditions a ChangeQuery.Changed can attach to its request.
 */
enum class ChangeRequirement {
    /**
     * Requests uncertain changes in addition to surely updated data.
     */
    INCLUDE_UNCERTAIN,
}
