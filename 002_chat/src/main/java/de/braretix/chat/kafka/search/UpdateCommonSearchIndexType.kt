/*
 * Lists kinds of search index update, each flagging whether it needs base data and permissions.
 */
package de.braretix.chat.kafka.search

enum class UpdateCommonSearchIndexType(
    val requiredBaseData: Boolean,
    val requiredPermissions: Boolean
) {
    FULL_INDEX(true, true),
    BASE_DATA_UPDATE(true, false),
    PERMISSIONS_UPDATE(false, true);

    /**
     * Equal types stay as they are; any two different ones, e.g. BASE_DATA_UPDATE and
     * PERMISSIONS_UPDATE, merge to FULL_INDEX.
     */
    fun getOptimizedType(type: UpdateCommonSearchIndexType) = if (this == type) this else FULL_INDEX
}
