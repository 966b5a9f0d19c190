/*
 * Lists the two kinds of search target: chats and persons.
 */
package de.braretix.chat.model

enum class SearchType {
    CHAT, PERSON
}
