/*
 * Holds one search hit bound from index fields through SolrJ @Field. Ids stay as raw canonical
 * strings and become typed ids only when read.
 */
package de.braretix.chat.model

import java.io.Serializable
import java.util.Date
import org.apache.solr.client.solrj.beans.Field

data class ChatCoreSearchResult(
  @Field(ChatCoreSearchFields.ID) var id: String = "",
  @Field(ChatCoreSearchFields.CHAT_ID) var intermediateChatId: String = "",
  @Field(ChatCoreSearchFields.TYPE) var type: String = "",
  @Field(ChatCoreSearchFields.CHAT_TYPE) var chatType: String = "",
  @Field(ChatCoreSearchFields.CREATE_DATE) var createDate: Date = Date(),
  @Field(ChatCoreSearchFields.MODIFY_DATE) var modifyDate: Date = Date(),
  @Field(ChatCoreSearchFields.TITLE) var title: String = "",
  @Field(ChatCoreSearchFields.MESSAGE) var message: String = "",
  @Field(ChatCoreSearchFields.AUTHOR_ID) var intermediateAuthorId: String = "",
  @Field(ChatCoreSearchFields.ATTACHMENTS) var attachments: List<String> = emptyList(),
  var highlightedFields: Map<String, List<String>> = emptyMap()
) : Serializable {
  /**
   * Parsed again on each read.
   */
  val chatId: ChatId
    get() = ChatId.fromCanonicalId(intermediateChatId)

  /**
   * An empty author string, the default, yields null instead of being parsed.
   */
  val authorId: ProfileId?
    get() = if (intermediateAuthorId.isEmpty()) null else ProfileId.fromCanonicalId(intermediateAuthorId)

  /**
   * Only a document whose type is exactly "MESSAGE" carries a message id; any other type returns
   * null.
   */
  val messageId: ChatMessageId?
    get() = if (type == "MESSAGE") ChatMessageId.fromCanonicalId(id) else null
}
