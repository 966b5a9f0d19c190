/*
 * Serves the authenticated search endpoints under /api/search, one for chat suggestions and one
 * for messages. Each forwards the query, sort type, paging and the caller's AuthorizationContext
 * to SearchApplicationService. Both handlers apply the same MAX_PAGE_SIZE cap before delegating
 * and return the service's Spring Data Page unchanged.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.SearchApplicationService
import de.braretix.chat.application.model.MessageSearchResultDto
import de.braretix.chat.application.model.SearchResultDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.CommonCoreSearchSortType
import org.springframework.data.domain.Page
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/search")
class SearchController(
    private val searchApplicationService: SearchApplicationService
) {

    @GetMapping("/suggest")
    fun suggestChat(
        @RequestParam("query") query: String,
        @RequestParam("sortType", required = false, defaultValue = "RELEVANCE") sortType: CommonCoreSearchSortType,
        @RequestParam("page", required = false, defaultValue = "0") page: Int,
        @RequestParam("pageSize", required = false, defaultValue = "10") pageSize: Int,
        @RequestParam("onlyPersonResults", required = false, defaultValue = "false") onlyPersonResults: Boolean,
        authContext: AuthorizationContext
    ): Page<SearchResultDto<*, *>> {
        // pageSize is capped at MAX_PAGE_SIZE, e.g. 250 becomes 100 while 10 passes through; only
        // the upper end is limited and page is passed as given. The service takes
        // onlyPersonResults last.
        return searchApplicationService.suggestChat(
            query,
            sortType,
            page,
            pageSize.coerceAtMost(MAX_PAGE_SIZE),
            authContext,
            onlyPersonResults
        )
    }

    @GetMapping("/messages")
    fun searchMessages(
        @RequestParam("query") query: String,
        @RequestParam("sortType", required = false, defaultValue = "ACTIVITY") sortType: ChatCoreSearchSortType,
        @RequestParam("page", required = false, defaultValue = "0") page: Int,
        @RequestParam("pageSize", required = false, defaultValue = "10") pageSize: Int,
        @RequestParam("chatId", required = false) chatId: ChatId?,
        authContext: AuthorizationContext
    ): Page<MessageSearchResultDto> {
        // Sorting defaults to ACTIVITY rather than RELEVANCE here; a missing chatId is passed on
        // as null, and the service's argument order puts chatId before sortType.
        return searchApplicationService.searchMessages(
            query,
            chatId,
            sortType,
            page,
            pageSize.coerceAtMost(MAX_PAGE_SIZE),
            authContext
        )
    }

    companion object {
        /**
         * Upper bound applied to every requested page size in this controller.
         */
        private const val MAX_PAGE_SIZE = 100
    }
}
