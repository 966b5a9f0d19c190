/*
 * Names the Solr fields of the common core search index, shared by result mapping through @Field
 * and by the sort types that build Solr sort clauses from them.
 */
package de.braretix.chat.model

object CommonCoreSearchFields {
    const val SCORE = "score"
    const val ID = "id"
    const val NAME = "name"
    const val NAME_SUBSTRING = "name_substring"
    const val NAME_SORT = "name_sort"
    const val TYPE = "type"
    const val CHAT_TYPE = "chat_type"
    const val VISIBLE_FOR_ROLES = "visible_for_roles"
    const val VISIBLE_FOR_PERSONS = "visible_for_persons"
    const val MODIFY_DATE = "modify_date"
    const val PUBLICATION_DATE = "publication_date"
    const val JUST_APP_ID = "just_app_id"
    const val CHAT_ID = "chat_id"
    const val TENANT_ID = "tenant_id"
}
