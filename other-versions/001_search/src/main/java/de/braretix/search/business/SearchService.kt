/*
 * Turns search requests into Solr queries, posts them through one SolrClient and maps the
 * responses into result models. Every query except the streaming and by-id lookups comes from
 * buildSolrQuery. It adds sorting, paging, tenant and role parameters and the filter queries, then
 * runs a caller block that may add or override parameters. Responses pass through
 * toSearchResponse, which joins document beans with highlighting and dynamic-field maps keyed by
 * document id. The facetted search also reads type and file-type facet counts and runs a second
 * query that loads the parent documents.
 */
package de.braretix.search.business

import de.braretix.search.authorization.AuthorizationContext
import de.braretix.search.business.model.DriveFileTypeResultCount
import de.braretix.search.business.model.Filter
import de.braretix.search.business.model.SearchResult
import de.braretix.search.business.model.SearchResultParentDto
import de.braretix.search.business.model.SearchTypeResultCount
import de.braretix.search.business.model.SolrSearchResult
import de.braretix.search.business.model.SolrSearchResultDto
import de.braretix.search.shared.model.GlobalAdditionalFields
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchDriveFileType
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SortBy
import de.braretix.search.shared.model.SortDirection
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.request.SolrQuery
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.client.solrj.util.ClientUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
class SearchService(
    @Qualifier("justSocialCoreLeaderSolrClient") private val solrClient: SolrClient,
    private val permissionService: PermissionService,
) {

    /**
     * Can cost two Solr requests: the main query and then a parent lookup, which getByIds skips
     * when no result has a parent. Facets and Filter conditions are applied in the configure
     * block, after all the SearchParam filters.
     */
    fun search(
        authContext: AuthorizationContext,
        query: String,
        offset: Int,
        count: Int,
        filters: Filter?,
        sortBy: SortBy,
        sortDirection: SortDirection
    ): SearchResult {
        val solrQuery = SearchParam(
            tenantId = authContext.tenantId,
            searcherId = authContext.profileId,
            query = query,
            offset = offset,
            count = count,
            sortBy = sortBy,
            sortDirection = sortDirection,
        ).buildSolrQuery { addFacetFieldsAndFilters(filters) }
        val searchQueryResponse = send(solrQuery)
        return searchQueryResponse.toSearchResult()
    }

    /**
     * Plain variant without facets or parent lookup; it returns the shared SearchResponse model.
     */
    fun search(searchParam: SearchParam): SearchResponse {
        val solrQuery = searchParam.buildSolrQuery()
        return send(solrQuery).toSearchResponse()
    }

    /**
     * Returns the raw beans, so no highlighting, dynamic-field maps or parent info are attached.
     */
    fun experimentalBM25Search(
        searchParam: SearchParam,
        overrideParams: Map<String, Array<String>>?
    ): List<SolrSearchResult> {
        // The defaults are set first, so an allowed override of "mm" or "hl" replaces them,
        // because setParam overwrites a parameter.
        val solrQuery = searchParam.buildSolrQuery {
            setParam("mm", "25%")
            setHighlight(false)

            overrideParams
                ?.filterKeys { it in OVERRIDABLE_PARAMS }
                ?.forEach { (k, v) -> this.setParam(k, *v) }
        }
        return send(solrQuery).getBeans(SolrSearchResult::class.java)
    }

    /**
     * The sequence is lazy, so no query runs and even the batchSize check waits until the first
     * element is requested.
     */
    fun streamAllSolrDocuments(batchSize: Int = 100, types: Set<SearchType>? = null): Sequence<SolrSearchResult> {
        return sequence {
            require(batchSize > 0) { "batchSize must be > 0" }

            // Two types X and Y give "(type:X OR type:Y)", while a null or empty set matches every
            // document.
            val queryString = if (types.isNullOrEmpty()) {
                "*:*"
            } else {
                "(" + types.joinToString(" OR ") { "type:${it.name}" } + ")"
            }

            // Solr's cursorMark paging starts from "*" and needs a sort on a unique field, here
            // id.
            var cursor = "*"
            while (true) {
                val q = SolrQuery().apply {
                    // Define query
                    setQuery(queryString)

                    set("fl", REQUESTED_FIELDS_WITH_CONTENT)

                    // Page size
                    set("rows", batchSize)

                    // Stable ordering is required for cursorMark pagination
                    setSort("id", SolrQuery.ORDER.asc)

                    // Start with the actual cursor (initially '*')
                    set("cursorMark", cursor)

                    // Disable highlighting for speed
                    setHighlight(false)
                }

                val resp = send(q)
                val batch = resp.getBeans(SolrSearchResult::class.java)
                val nextCursor = resp.nextCursorMark
                // Solr returns the same cursorMark once the last page is reached, so an unchanged
                // cursor, a missing cursor or an empty batch each end the loop.
                val isDone = nextCursor == null || nextCursor == cursor || batch.isEmpty()
                cursor = nextCursor ?: cursor

                // The batch is yielded before the loop breaks, so the last page is not lost.
                yieldAll(batch)

                if (isDone) break
            }
        }
    }

    /**
     * Results follow the iteration order of ids, and ids with no stored document are dropped, so
     * the list can be shorter than the set.
     */
    fun loadDocumentsByIds(ids: Set<String>): List<SolrSearchResult> {
        if (ids.isEmpty()) return emptyList()
        val byId = getByIds(solrClient, ids, REQUESTED_FIELDS_WITH_CONTENT)
        return ids.mapNotNull { byId[it] }
    }

    /**
     * configure runs last and can override anything set here. For example, experimentalBM25Search
     * turns off the highlighting enabled below.
     */
    private fun SearchParam.buildSolrQuery(configure: SolrQuery.() -> Unit = {}): SolrQuery {
        return SolrQuery().apply {

            // A blank query sets no q parameter at all.
            if (this@buildSolrQuery.query.isNotBlank()) {
                setQuery(this@buildSolrQuery.query)
            }
            setHighlight(true)
            // Example: SortBy.NAME with DESC gives "name_sort desc", and any direction other than
            // ASC becomes desc.
            add("sort", "${sortBy.toSortField()} ${if (sortDirection == SortDirection.ASC) "asc" else "desc"}")
            set("start", offset.toString())
            set("rows", count.toString())
            set("fl", if (includeContent) REQUESTED_FIELDS_WITH_CONTENT else REQUESTED_FIELDS)
            // Tenant and roles go out as plain request parameters, not as filter queries.
            add("tenantId", tenantId.toCanonicalId())
            searcherId?.let { profileId ->
                val searchRoles = permissionService.getSearchRoles(profileId).joinToString(separator = " ")
                add("justRoles", searchRoles)
            }
            // The brace makes the bounds exclusive: a document modified exactly at modifiedAfter
            // or at modifiedBefore is not matched.
            modifiedAfter?.let {
                addFilterQuery("modify_date:{${it.toInstant()} TO *]")
            }
            modifiedBefore?.let {
                addFilterQuery("modify_date:[* TO ${it.toInstant()}}")
            }
            // A blank minimum-match value is ignored, so the handler's own setting stays in
            // effect.
            minimumMatch?.takeIf { it.isNotBlank() }?.let {
                setParam("mm", it)
            }

            // Each call adds one filter query whose values are OR-joined. Tags use AND, so a
            // document must carry every requested tag.
            addFieldFilterQuery("type", type)
            addFieldFilterQuery("just_app_id", app)
            addEDisMaxFilterQueries(listOf("name", "name_substring"), name)
            addEDisMaxFilterQueries("content", content)
            addFieldFilterQuery("tags", tag, joiner = " AND ")
            addFieldFilterQuery("id", id)
            // The leading "!" negates the clause, so these ids are excluded.
            addFieldFilterQuery("!id", excludeId)
            addFieldFilterQuery("parent_id", parentId)
            // The "!" prefix on the last call excludes documents carrying those additional-field
            // values.
            addDynamicFieldFilters("searchable_fields_", searchableFields)
            addDynamicFieldFilters("additional_fields_", additionalFields)
            addDynamicFieldFilters("!additional_fields_", excludeAdditionalFields)

            setRequestHandler("/justSearch")

            configure()
        }
    }

    /**
     * Logs the failing query and rethrows. POST puts the query parameters in the request body.
     */
    private fun send(solrQuery: SolrQuery): QueryResponse {
        return try {
            solrClient.query(solrQuery, SolrRequest.METHOD.POST)
        } catch (e: Exception) {
            log.error("Error occurred while executing query $solrQuery", e)
            throw e
        }
    }

    /**
     * Facet value names must match SearchType or SearchDriveFileType constants, or valueOf throws
     * IllegalArgumentException.
     */
    private fun QueryResponse.toSearchResult(): SearchResult {
        val searchResponse = this.toSearchResponse()
        // Parent ids are canonicalised here and again at lookup, so both sides use the same map
        // key.
        val parentIds = searchResponse.results.mapNotNull { it.parentId?.toCanonicalId() }.toSet()
        val parentInfo = getParentInfo(solrClient, parentIds)

        val searchTypeResultCounts: List<SearchTypeResultCount>? =
            facetFields.find { it.name == "type" }?.values?.map {
                SearchTypeResultCount(SearchType.valueOf(it.name), it.count)
            }

        val fileTypeResultCounts: List<DriveFileTypeResultCount>? =
            facetFields.find { it.name == FILE_TYPE_FILTER_FIELD }?.values?.map {
                DriveFileTypeResultCount(SearchDriveFileType.valueOf(it.name), it.count)
            }

        return SearchResult(
            offset = results.start + results.size,
            totalCount = results.numFound,
            results = searchResponse.results.map {
                SolrSearchResultDto.toDto(it, it.parentId?.let { parent -> parentInfo[parent.toCanonicalId()] })
            },
            searchTypeResultCounts = searchTypeResultCounts ?: emptyList(),
            fileTypeResultCounts = fileTypeResultCounts ?: emptyList(),
        )
    }

    companion object {
        private val log = LoggerFactory.getLogger(SearchService::class.java)

        /**
         * These tags link a filter query to the facet that excludes it, in
         * addFacetFieldsAndFilters.
         */
        private const val SEARCH_TYPE_FILTER_TAG = "search_type_filter"
        private const val FILE_TYPE_FILTER_TAG = "file_type_filter"

        /**
         * Only these edismax and highlighting parameters may be overridden by
         * experimentalBM25Search callers.
         */
        private val OVERRIDABLE_PARAMS = setOf("mm", "qf", "pf", "ps", "tie", "hl")

        private val FILE_TYPE_FILTER_FIELD = "additional_fields_" + GlobalAdditionalFields.FILE_TYPE

        private const val REQUESTED_FIELDS =
            "id, type, just_app_id, modify_date, name, parent_id, score, additional_fields_*, searchable_fields_*"

        /**
         * Used by the streaming and by-id loads, which always return content.
         */
        internal val REQUESTED_FIELDS_WITH_CONTENT = "$REQUESTED_FIELDS, content"

        private const val REQUESTED_FIELDS_FOR_PARENT_INFO = "id, name, type"

        private fun SortBy.toSortField(): String =
            when (this) {
                SortBy.NAME -> "name_sort"
                SortBy.JUST_APP_ID -> "just_app_id"
                SortBy.MODIFY_DATE -> "modify_date"
                SortBy.SCORE -> "score"
            }

        /**
         * Throws when the id cannot be parsed or the app or type names match no enum constant;
         * toSearchResults catches this. An empty parentId becomes null.
         */
        private fun toSearchResult(
            solrResult: SolrSearchResult,
            additionalDataMap: Map<String, Map<String, List<String>>>,
            searchableFieldsMap: Map<String, Map<String, List<String>>>,
            highlightingMap: Map<String, Map<String, List<String>>>,
        ): de.braretix.search.shared.model.SearchResult {
            return de.braretix.search.shared.model.SearchResult(
                id = SearchableId.fromCanonicalId(solrResult.id),
                app = JustApp.valueOf(solrResult.justApp),
                type = SearchType.valueOf(solrResult.type),
                name = solrResult.name,
                parentId = if (solrResult.parentId.isNotEmpty()) SearchableId.fromCanonicalId(solrResult.parentId) else null,
                content = solrResult.content.joinToString("\n"),
                modifyDate = solrResult.modifyDate,
                additionalFields = additionalDataMap[solrResult.id] ?: emptyMap(),
                searchableFields = searchableFieldsMap[solrResult.id] ?: emptyMap(),
                highlighting = highlightingMap[solrResult.id] ?: emptyMap(),
                score = solrResult.score
            )
        }

        private fun toSearchResults(
            solrResults: List<SolrSearchResult>,
            additionalDataMap: Map<String, Map<String, List<String>>> = emptyMap(),
            searchableFieldsMap: Map<String, Map<String, List<String>>>,
            highlightingMap: Map<String, Map<String, List<String>>> = emptyMap(),
        ): List<de.braretix.search.shared.model.SearchResult> {
            // Documents that fail conversion are logged and left out, so one bad document does not
            // fail the whole search.
            return solrResults.mapNotNull {
                try {
                    toSearchResult(it, additionalDataMap, searchableFieldsMap, highlightingMap)
                } catch (e: Exception) {
                    log.error("Failed to create SearchResult from solr data. Result will be ignored.", e)
                    null
                }
            }
        }

        private fun QueryResponse.toSearchResponse(): SearchResponse {
            val solrResults = getBeans(SolrSearchResult::class.java)
            val resultIds = solrResults.map { it.id }
            val highlightingById: Map<String, Map<String, List<String>>> = highlighting ?: emptyMap()
            // Every returned id gets an entry, which is empty when Solr sent no highlighting for
            // it.
            val highlightingMap: Map<String, Map<String, List<String>>> = resultIds.associateWith {
                highlightingById[it] ?: emptyMap()
            }

            val additionalDataMap: Map<String, Map<String, List<String>>> = this.getDynamicFields("additional_fields_")
            val searchableFieldsMap: Map<String, Map<String, List<String>>> = this.getDynamicFields("searchable_fields_")

            return SearchResponse(
                totalCount = results.numFound,
                results = toSearchResults(solrResults, additionalDataMap, searchableFieldsMap, highlightingMap)
            )
        }

        private fun QueryResponse.getDynamicFields(fieldPrefix: String): Map<String, Map<String, List<String>>> {
            // Documents are keyed by their id as a string. Example: "additional_fields_fileType"
            // becomes key "fileType". Multi-valued fields are stringified per element, and single
            // values are wrapped in a one-element list.
            return results?.associateBy { "${it["id"]}" }?.mapValues { (_, document) ->
                document
                    .filterKeys { it.startsWith(fieldPrefix) }
                    .mapKeys { (key, _) -> key.split(fieldPrefix)[1] }
                    .mapValues { (_, value) -> if (value is List<*>) value.map { "$it" } else listOf(value.toString()) }
            } ?: emptyMap()
        }

        /**
         * The fields are joined with spaces, as the edismax qf parameter expects.
         */
        private fun SolrQuery.addEDisMaxFilterQueries(fields: List<String>, text: String) {
            addEDisMaxFilterQueries(fields.joinToString(" "), text)
        }

        /**
         * If searching for "Two words", should one of the words in the field be enough? False
         * Should both words be there? True
         * Should the term be split into two words and where both have a match, then it's a hit? False
         */
        private fun SolrQuery.addEDisMaxFilterQueries(fields: String, text: String) {
            if (text.isNotEmpty()) {
                // q.op=AND with mm=100% means every term of the escaped text must match in one of
                // the qf fields. Empty text adds no filter.
                addFilterQuery("{!edismax q.op=AND qf='$fields' mm=100%}${ClientUtils.escapeQueryChars(text)}")
            }
        }

        private fun <T> SolrQuery.addFieldFilterQuery(field: String, filterValues: Collection<T>, joiner: String = " OR ") {
            if (filterValues.isNotEmpty()) {
                // Example: field "type" with values [A, B] gives "type:A OR type:B", with each
                // value escaped.
                this.addFilterQuery(filterValues.joinToString(joiner) { "$field:${ClientUtils.escapeQueryChars(it.toString())}" })
            }
        }

        /**
         * Each dynamic field gets its own filter query, and its values are AND-joined. Empty
         * strings are dropped, and a field whose values are all empty adds no filter.
         */
        private fun SolrQuery.addDynamicFieldFilters(prefix: String, searchableFields: Map<String, List<String>>) {
            if (searchableFields.isNotEmpty()) {
                searchableFields.forEach { (field, values) ->
                    val filterValues: List<String> = values.filter { it.isNotEmpty() }
                    if (filterValues.isNotEmpty()) {
                        addFilterQuery(filterValues.joinToString(" AND ") { "$prefix$field:${ClientUtils.escapeQueryChars(it)}" })
                    }
                }
            }
        }

        private fun SolrQuery.addFacetFieldsAndFilters(searchConditions: Filter?) {
            // The ex local parameter leaves out the matching tagged filter while counting. A
            // chosen type therefore still shows counts for the other types.
            addFacetField("{!ex=$SEARCH_TYPE_FILTER_TAG}type")
            addFacetField("{!ex=$FILE_TYPE_FILTER_TAG}$FILE_TYPE_FILTER_FIELD")

            // Only the fileType value is passed through escapeQueryChars here.
            searchConditions?.app?.let { this.addFilterQuery("just_app_id:$it") }
            searchConditions?.searchType?.let { this.addFilterQuery("{!tag=$SEARCH_TYPE_FILTER_TAG}type:$it") }
            searchConditions?.fileType?.let { this.addFilterQuery("{!tag=$FILE_TYPE_FILTER_TAG}$FILE_TYPE_FILTER_FIELD:${ClientUtils.escapeQueryChars(it)}") }
        }


        /**
         * Same as the instance send, for use by the companion helpers, which have no instance
         * client.
         */
        private fun send(solrClient: SolrClient, solrQuery: SolrQuery): QueryResponse {
            return try {
                solrClient.query(solrQuery, SolrRequest.METHOD.POST)
            } catch (e: Exception) {
                log.error("Error occurred while executing query $solrQuery", e)
                throw e
            }
        }

        private fun getByIds(
            client: SolrClient,
            ids: Set<String>,
            requestedFields: String
        ): Map<String, SolrSearchResult> {
            // The empty check avoids a query when there are no ids, for example when no result has
            // a parent.
            if (ids.isEmpty()) return emptyMap()
            val query = SolrQuery().apply {
                setQuery("*:*")
                set("fl", requestedFields)
                set("rows", ids.size)
                setHighlight(false)
                // The terms parser splits on "|": ids a and b give "{!terms f=id
                // separator='|'}a|b".
                addFilterQuery("{!terms f=id separator='|'}" + ids.joinToString("|"))
            }
            return send(client, query)
                .getBeans(SolrSearchResult::class.java)
                .associateBy { it.id }
        }

        /**
         * Parents are keyed by their id. Each parent document's type must name a SearchType
         * constant, or valueOf throws.
         */
        private fun getParentInfo(client: SolrClient, ids: Set<String>): Map<String, SearchResultParentDto> {
            val docs = getByIds(client, ids, REQUESTED_FIELDS_FOR_PARENT_INFO)
            return docs.mapValues { (_, d) -> SearchResultParentDto(d.id, d.name, SearchType.valueOf(d.type)) }
        }
    }
}
