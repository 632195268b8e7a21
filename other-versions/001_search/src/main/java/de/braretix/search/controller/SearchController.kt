/*
 * Serves the authenticated search endpoint. Query, paging and sort come from request parameters,
 * optional filters from the request body, and the caller's AuthorizationContext is supplied as a
 * handler argument. All of these are passed to SearchService.
 */
package de.braretix.search.controller

import de.braretix.search.authorization.AuthorizationContext
import de.braretix.search.business.SearchService
import de.braretix.search.business.model.Filter
import de.braretix.search.business.model.SearchResult
import de.braretix.search.shared.model.SortBy
import de.braretix.search.shared.model.SortDirection
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/search")
class SearchController(
    private val searchService: SearchService
) {
    /**
     * Omitted parameters take their defaults: an empty query, offset 0, 50 results, and score in
     * descending order. count is capped at MAX_COUNT, so count=500 becomes 100, while any value of
     * 100 or less, including zero or a negative number, passes through unchanged.
     */
    @PostMapping
    fun search(
        @RequestParam(value = "query", required = false, defaultValue = "") query: String,
        @RequestParam(value = "offset", required = false, defaultValue = "0") offset: Int,
        @RequestParam(value = "count", required = false, defaultValue = "50") count: Int,
        @RequestParam(value = "sortBy", required = false, defaultValue = "SCORE") sortBy: SortBy,
        @RequestParam(
            value = "sortDirection",
            required = false,
            defaultValue = "DESC"
        ) sortDirection: SortDirection,
        @RequestBody(required = false) filters: Filter?,
        authContext: AuthorizationContext,
    ): SearchResult = searchService
        .search(authContext, query, offset, count.coerceAtMost(MAX_COUNT), filters, sortBy, sortDirection)

    companion object {
        private const val MAX_COUNT = 100
    }
}
