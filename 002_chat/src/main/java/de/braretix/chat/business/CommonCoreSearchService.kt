package de.braretix.chat.business

import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.model.CommonCoreSearchModelType
import de.braretix.chat.model.CommonCoreSearchResult
import de.braretix.chat.model.CommonCoreSearchSortType
import de.braretix.chat.model.CommonCoreSearchSortType.Companion.toPageable
import de.braretix.chat.model.Offset
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.util.mapKey
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.client.solrj.util.ClientUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service

@Service
class CommonCoreSearchService(
    @Qualifier("commonCoreFollowerSolrClient") private val commonCoreFollowerSolrClient: SolrClient,
    private val authorizationService: AuthorizationService
) {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(CommonCoreSearchService::class.java)

        private const val QUERY_PERSON_IDS_PARAM_NAME = "jucoPersonIds";

        private const val QUERY_ROLES_PARAM_NAME = "jucoRoles";

        /**
         * A result passes this clause when any of the searcher's roles, passed separately as
         * jucoRoles, matches visible_for_roles; mm=1 means one match is enough.
         */
        private const val ROLE_VISIBILITY_FILTER_QUERY =
            "_query_:\"{!edismax q.op=OR qf=visible_for_roles mm=1 v=\$jucoRoles}\""

        private const val PERSON_VISIBILITY_FILTER_QUERY =
            "_query_:\"{!edismax q.op=OR qf=visible_for_persons mm=1 v=\$jucoPersonIds}\""

        /**
         * Either clause grants visibility, so a document shared only with this person still shows
         * up without any matching role.
         */
        private const val VISIBILITY_FILTER_QUERY =
            "($ROLE_VISIBILITY_FILTER_QUERY OR " +
            "$PERSON_VISIBILITY_FILTER_QUERY)"

        private const val REQUESTED_FIELDS =
            "id, name, type, chat_type, modify_date"

        /**
         * Search results are cast to bean, pageable is passed to create resulting page, total records are taken from results
         */
        private fun toSearchResultsPage(
            queryResponse: QueryResponse,
            pageable: Pageable
        ): Page<CommonCoreSearchResult> {
            // Highlighting may be missing from the response; an empty map then leaves every result
            // without highlights.
            val highlighting = queryResponse.highlighting ?: emptyMap()
            val searchResults = queryResponse.getBeans(CommonCoreSearchResult::class.java)

            // highlighted "name_substring" values are exposed under the "name" key
            searchResults.forEach { result ->
                val map = highlighting[result.id] ?: emptyMap()
                // Highlights for "name_substring" are stored under "name", matching the field the
                // result exposes.
                result.highlightedFields = mapKey(map, "name_substring", "name")
            }

            // The total comes from numFound, not from this page's size, so paging reflects every
            // match.
            return PageImpl(searchResults, pageable, queryResponse.results.numFound)
        }

        /**
         * Escape each word in query string, join it back with spaces.
         */
        private fun toEscapedQuery(query: String): String =
            query.split(" ")
                .mapNotNull { part ->
                    ClientUtils.escapeQueryChars(
                        part
                    )
                }.joinToString(" ")
    }


    /**
     * Users can receive chat suggestions from the Solr "suggest" request handler
     * Users are allowed to see only result that was stored with especial role or specified personal user that is authorized
     * Chat suggestion result paginated and sorted by chosen sorting rule
     *
     * @param query is the string to find a suggestion to
     * @param types is the model types to search for
     * @param sortBy chosen sort type
     * @param searchBy is the person id who executes a search
     * @param tenantId define the tenant executes a search
     * @param offset defines the page that is passed as start and rows to the Solr query
     */
    fun suggestChat(
        query: String,
        types: Array<CommonCoreSearchModelType>,
        sortBy: CommonCoreSearchSortType,
        searchBy: ProfileId,
        tenantId: TenantId,
        offset: Offset
    ): Page<CommonCoreSearchResult> {
        // No types would give an empty type filter, so an empty page is returned with no Solr
        // round trip.
        if (types.isEmpty())
            return PageImpl(emptyList(), offset.toPageable(sortBy), 0)

        return sendSolrQuery(query, types, sortBy, searchBy, tenantId, offset.toPageable(sortBy)) {
            // Suggesting chats leaves out the searcher's own record and one-on-one chats.
            addFilterQuery("!id:$searchBy")
            addFilterQuery("!chat_type:ONE_ON_ONE") }
    }

    /**
     * Users can receive person suggestions from the Solr "suggest" request handler
     * Users are allowed to see only result that was stored with especial role or specified personal user that is authorized
     * Person suggestion results are paginated and sorted by chosen sorting rule, default sort type is alphabetically
     *
     * @param query is the string to find a suggestion to
     * @param searchBy is the person id who executes a search
     * @param tenantId define the tenant executes a search
     * @param offset defines the page that is passed as start and rows to the Solr query
     */
    fun suggestUser(query: String, searchBy: ProfileId, tenantId: TenantId, offset: Offset, sortBy: CommonCoreSearchSortType = CommonCoreSearchSortType.ALPHABETICAL): Page<CommonCoreSearchResult> {
        val types = arrayOf(CommonCoreSearchModelType.PERSON)
        return sendSolrQuery(query, types, sortBy, searchBy, tenantId, offset.toPageable(sortBy))
    }

    private fun sendSolrQuery(
        query: String,
        types: Array<CommonCoreSearchModelType>,
        sortBy: CommonCoreSearchSortType,
        searchBy: ProfileId,
        tenantId: TenantId,
        pageable: Pageable,
        build: SolrQuery.() -> Unit = {}
    ): Page<CommonCoreSearchResult> =
        toSearchResultsPage(
            send(buildSolrQuery(query, types, sortBy, searchBy, tenantId, pageable, build)), pageable
        )

    private fun buildSolrQuery(
        query: String,
        types: Array<CommonCoreSearchModelType>,
        sortBy: CommonCoreSearchSortType,
        searchBy: ProfileId,
        tenantId: TenantId,
        pageable: Pageable,
        build: SolrQuery.() -> Unit = {}
    ) = SolrQuery().apply {
        // A blank query sets no q, so the handler's defaults decide the matches, and the filters
        // below still apply.
        if (query.isNotBlank())
            setQuery(toEscapedQuery(query))
        setHighlight(true)
        add("sort", sortBy.solrSortValue)
        set("start", pageable.offset.toString())
        set("rows", pageable.pageSize.toString())
        set("fl", REQUESTED_FIELDS)
        // Example: PERSON and a second type give "type:PERSON OR type:<second>", so any listed
        // type matches.
        addFilterQuery(types.joinToString(" OR ") { "type:$it" })
        // Roles are joined with spaces; with q.op=OR each role is a separate term that can match.
        val searchRoles = authorizationService.searchRolesBy(searchBy).joinToString(separator = " ")
        addFilterQuery(VISIBILITY_FILTER_QUERY)
        addFilterQuery("tenant_id:${tenantId.toCanonicalId()}")
        // These values are read by the $jucoRoles and $jucoPersonIds references in the visibility
        // filter, so the names must match the constants.
        add(QUERY_ROLES_PARAM_NAME, searchRoles)
        add(QUERY_PERSON_IDS_PARAM_NAME, searchBy.value.toString())
        setRequestHandler("suggest")
        // Runs last, so caller-supplied filters are added after the shared ones and can override
        // settings made above.
        build()
    }

    private fun send(solrQuery: SolrQuery): QueryResponse =
        try {
            // POST keeps long role lists and filters out of the URL.
            commonCoreFollowerSolrClient.query(solrQuery, SolrRequest.METHOD.POST)
        } catch (e: Exception) {
            // The query is logged, then the exception is rethrown unchanged so callers still see
            // the failure.
            LOG.error("Error occurred while executing query $solrQuery", e)
            throw e
        }
}
