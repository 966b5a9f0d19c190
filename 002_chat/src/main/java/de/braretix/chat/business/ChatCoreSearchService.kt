/*
 * Runs full-text searches over chat messages in a Solr index and returns the hits as a Spring Data
 * page. searchMessages turns an offset and sort choice into a Pageable. sendSolrQuery then builds
 * the query, posts it through the follower Solr client, and maps the response to result beans with
 * their highlight snippets attached. The user's text is escaped word by word, and a type filter
 * and the searcher's roles are added. An optional caller hook can add further filters before
 * sending.
 */
package de.braretix.chat.business

import com.google.common.annotations.VisibleForTesting
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.model.ChatCoreSearchModelType
import de.braretix.chat.model.ChatCoreSearchResult
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatCoreSearchSortType.Companion.toPageable
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.Offset
import de.braretix.chat.model.ProfileId
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.response.QueryResponse
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service

@Service
class ChatCoreSearchService(
    @Qualifier("chatCoreFollowerSolrClient")
    private val chatCoreFollowerSolrClient: SolrClient,
    private val authorizationService: AuthorizationService
) {

    companion object {
        private const val REQUESTED_FIELDS =
            "id, chat_id, type, chat_type, modify_date, create_date, attachments, title, message, author_id"
        private val LOG = LoggerFactory.getLogger(ChatCoreSearchService::class.java)

        private fun toSearchResultsPage(
            queryResponse: QueryResponse,
            pageable: Pageable
        ): Page<ChatCoreSearchResult> {
            // Solr keys highlighting by document id; when it is absent, each result gets an empty
            // map rather than null.
            val highlighting = queryResponse.highlighting ?: emptyMap()
            val results = queryResponse.getBeans(ChatCoreSearchResult::class.java)
            results.forEach { result -> result.highlightedFields = highlighting[result.id] ?: emptyMap() }
            // numFound is the hit count across all pages, not just this page's size, so the page
            // totals reflect the whole match set.
            return PageImpl(results, pageable, queryResponse.results.numFound)
        }

        /**
         * Puts a backslash before each query-syntax character and each whitespace character and
         * copies the rest unchanged, so "a:b" becomes "a\:b" and "(x)" becomes "\(x\)".
         */
        @VisibleForTesting
        fun escapeQueryChars(s: String): String {
            val sb = StringBuilder()

            for (i in s.indices) {
                val c = s[i]
                // These characters are part of the query syntax and must be escaped
                if (c == '\\'
                    || c == '+'
                    || c == '-'
                    || c == '!'
                    || c == '('
                    || c == ')'
                    || c == ':'
                    || c == '^'
                    || c == '['
                    || c == ']'
                    || c == '\"'
                    || c == '{'
                    || c == '}'
                    || c == '~'
                    || c == '?'
                    || c == '|'
                    || c == '&'
                    || c == ';'
                    || c == '/'
                    || Character.isWhitespace(c)
                ) {
                    sb.append('\\')
                }
                sb.append(c)
            }
            return sb.toString()
        }

        /**
         * Splitting on single spaces keeps those spaces unescaped as word separators while special
         * characters inside each word are escaped, so "foo-bar baz" becomes "foo\-bar baz"; tabs
         * or repeated spaces inside a piece still get escaped.
         */
        private fun toEscapedQuery(query: String) =
            query.split(" ").joinToString(" ", transform = this::escapeQueryChars)
    }

    fun searchMessages(
        query: String,
        chatId: ChatId? = null,
        searchBy: ProfileId,
        offset: Offset,
        sortBy: ChatCoreSearchSortType = ChatCoreSearchSortType.ACTIVITY
    ): Page<ChatCoreSearchResult> {
        return sendSolrQuery(
            query = query,
            types = arrayOf(ChatCoreSearchModelType.MESSAGE),
            sortBy = sortBy,
            searchBy = searchBy,
            pageable = offset.toPageable(sortBy)
        ) {
            // The chat_id filter is added only when a chatId is given; otherwise no chat
            // restriction is applied.
            chatId?.let { id -> it.addFilterQuery("chat_id:$id") }
        }
    }

    private fun sendSolrQuery(
        query: String,
        types: Array<ChatCoreSearchModelType>,
        sortBy: ChatCoreSearchSortType,
        searchBy: ProfileId,
        pageable: Pageable,
        configure: (SolrQuery) -> Unit = {}
    ): Page<ChatCoreSearchResult> =
        buildSolrQuery(query, types, sortBy, searchBy, pageable, configure)
            .let { solrQuery -> send(solrQuery) }
            .let { queryResponse -> toSearchResultsPage(queryResponse, pageable) }

    /**
     * A blank query sets no q parameter. start comes from the Pageable offset, so page 2 of size
     * 20 gives start 40 and rows 20. The types are ORed into one filter such as "type:MESSAGE".
     * The searcher's roles are joined by spaces into jucoRoles for the justSearch handler. The
     * configure hook runs last, so it can add to or override anything set before it.
     */
    private fun buildSolrQuery(
        query: String,
        types: Array<ChatCoreSearchModelType>,
        sortBy: ChatCoreSearchSortType,
        searchBy: ProfileId,
        pageable: Pageable,
        configure: (SolrQuery) -> Unit = {}
    ) = SolrQuery()
        .apply { if (!query.isBlank()) setQuery(toEscapedQuery(query)) }
        .apply { setHighlight(true) }
        .apply { add("sort", sortBy.solrSortValue) }
        .apply { set("start", pageable.offset.toString()) }
        .apply { set("rows", pageable.pageSize.toString()) }
        .apply { set("fl", REQUESTED_FIELDS) }
        .apply { addFilterQuery(types.joinToString(" OR ") { type -> "type:$type" }) }
        .apply { add("jucoRoles", authorizationService.searchRolesBy(searchBy).joinToString(" ")) }
        .apply { setRequestHandler("justSearch") }
        .also(configure)

    private fun send(solrQuery: SolrQuery): QueryResponse =
        try {
            // POST sends the parameters in the request body rather than in the URL.
            chatCoreFollowerSolrClient.query(solrQuery, SolrRequest.METHOD.POST)
        } catch (e: Exception) {
            LOG.error("Error occurred while executing query $solrQuery", e)
            // Rethrows after logging the full query, so the caller still sees the failure.
            throw e
        }
}
