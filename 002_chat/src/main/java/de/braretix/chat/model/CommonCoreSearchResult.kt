/*
 * Holds one search hit bound from Solr fields via SolrJ @Field, with highlight snippets kept
 * outside the bound fields.
 */
package de.braretix.chat.model

import java.io.Serializable
import java.util.Date
import org.apache.solr.client.solrj.beans.Field

data class CommonCoreSearchResult(
    @Field(CommonCoreSearchFields.ID)
    var id: String = "",
    @Field(CommonCoreSearchFields.NAME)
    var name: String = "",
    @Field(CommonCoreSearchFields.TYPE)
    var type: String = "",
    @Field(CommonCoreSearchFields.CHAT_TYPE)
    var chatType: String? = null,
    @Field(CommonCoreSearchFields.MODIFY_DATE)
    var modifyDate: Date = Date(),
    var highlightedFields: Map<String, List<String>> = emptyMap(),
) : Serializable {

    /**
     * valueOf throws for any type string other than CHAT or PERSON.
     */
    val modelType: CommonCoreSearchModelType
        get() = CommonCoreSearchModelType.valueOf(type)

    /**
     * The id is decoded as a profile or chat id only when the type matches; otherwise the result
     * is null.
     */
    val profileId: ProfileId?
        get() = if (type == "PERSON") ProfileId.fromCanonicalId(id) else null

    val chatId: ChatId?
        get() = if (type == "CHAT") ChatId.fromCanonicalId(id) else null
}
