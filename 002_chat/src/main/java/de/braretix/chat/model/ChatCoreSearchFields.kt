/*
 * Names the search index fields; ChatCoreSearchResult binds its properties to them with @Field,
 * and ChatCoreSearchSortType sorts on MODIFY_DATE.
 */
package de.braretix.chat.model

object ChatCoreSearchFields {
  const val ID = "id"
  const val CHAT_ID = "chat_id"
  const val TYPE = "type"
  const val CHAT_TYPE = "chat_type"
  const val PARTICIPANTS = "participants"
  const val CREATE_DATE = "create_date"
  const val MODIFY_DATE = "modify_date"
  const val HAS_MESSAGES = "has_messages"
  const val TITLE = "title"
  const val MESSAGE = "message"
  const val ATTACHMENTS = "attachments"
  const val AUTHOR_ID = "author_id"
  const val ROOT = "_root_"
  const val MESSAGES = "messages"
}
