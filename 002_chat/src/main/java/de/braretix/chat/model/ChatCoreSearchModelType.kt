/*
 * Kinds of search document; ChatCoreSearchResult checks type against "MESSAGE".
 */
package de.braretix.chat.model

enum class ChatCoreSearchModelType {
  CHAT,
  MESSAGE
}
