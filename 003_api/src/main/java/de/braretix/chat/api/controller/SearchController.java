/*
 * Provides one endpoint that searches users and user groups by name on behalf of the authenticated
 * caller. The request's tenant id, query, offset, limit and optional type filter are forwarded to
 * ApiGatewayService's people search. SearchResultMapper then converts the result into the API's
 * SearchResult, using the same authorization context.
 */
package de.braretix.chat.api.controller;

import de.braretix.chat.api.model.PeopleApiSearchResult;
import de.braretix.chat.api.model.SearchItemType;
import de.braretix.chat.api.model.SearchResult;
import de.braretix.chat.api.service.ApiGatewayService;
import de.braretix.chat.api.service.SearchResultMapper;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.common.AuthorizedContext;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("ChatRestApiSearchController")
@ParametersAreNonnullByDefault
@RequestMapping(path = Controllers.PATH + "/search")
public class SearchController {
    private final ApiGatewayService _apiGatewayService;
    private final SearchResultMapper _searchResultMapper;

    @Autowired
    public SearchController(ApiGatewayService apiGatewayService, SearchResultMapper searchResultMapper) {
        _apiGatewayService = apiGatewayService;
        _searchResultMapper = searchResultMapper;
    }

    /**
     * query and type are optional and are passed through unchanged when null; offset and limit
     * default to 0 and 20. A repeated type parameter binds to a list of SearchItemType values that
     * restricts which kinds of results are requested.
     */
    @GetMapping(path = "/participants/name", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Searches for users and user groups by name.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public SearchResult searchParticipantsByName(@AuthorizedContext AuthorizationContext authContext,
                                                 @Nullable @RequestParam(value = "query", required = false) String query,
                                                 @RequestParam(name = "offset", required = false, defaultValue = "0") int offset,
                                                 @RequestParam(name = "limit", required = false, defaultValue = "20") int limit,
                                                 @Nullable @RequestParam(value = "type", required = false) List<SearchItemType> types) {
        // Only the tenant id is taken from the authorization context for the search itself. The
        // full context is passed to the mapper in the next step.
        PeopleApiSearchResult peopleSearchResult = _apiGatewayService.peopleSearchByName(authContext.getTenantId(), query, offset, limit, types);
        return _searchResultMapper.toSearchResult(peopleSearchResult, authContext);
    }
}
