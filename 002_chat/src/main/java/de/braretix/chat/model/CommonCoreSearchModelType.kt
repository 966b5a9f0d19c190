/*
 * Kinds of search hit; CommonCoreSearchResult maps its type string onto these.
 */
package de.braretix.chat.model

enum class CommonCoreSearchModelType {
    CHAT,
    PERSON,
}
