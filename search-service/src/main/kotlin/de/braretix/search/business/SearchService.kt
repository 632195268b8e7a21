/*
 * Builds Solr queries from search parameters, runs them through one injected SolrClient and turns
 * the responses into result models. Every query path goes through buildSolrQuery, which limits
 * apps by permissions, adds base, date, archive, field and dynamic-field filters, sets the
 * /justSearch handler and only then runs a caller-supplied configure lambda, so caller settings
 * win. A null query means a known searcher may read no app; callers then return an empty result
 * without contacting Solr. Responses pass through toSearchResponse, and the faceted search also
 * fetches parent names with a second query by id.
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
import de.braretix.search.business.model.SolrSearchResultDto.Companion.toDto
import de.braretix.search.connector.superoperty.SuperopertyConnector
import de.braretix.search.shared.model.ArchiveStatus
import de.braretix.search.shared.model.GlobalAdditionalFields
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchDriveFileType
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SortBy
import de.braretix.search.shared.model.SortDirection
import de.braretix.search.shared.model.TenantId
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.request.SolrQuery
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.client.solrj.util.ClientUtils
import org.apache.solr.common.params.CommonParams
import org.apache.solr.common.params.CursorMarkParams
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

/**
 * The qualified client serves every request, including the companion's id lookups, which receive
 * it as a parameter.
 */
@Service
class SearchService(
  @Qualifier("justSocialCoreLeaderSolrClient") private val solrClient: SolrClient,
  private val permissionService: PermissionService,
  private val superopertyConnector: SuperopertyConnector
) {


  /**
   * Faceted search: it returns the next offset, facet counts and parent info alongside the rows,
   * and an empty SearchResult with zero totals when no app is readable.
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

    val tenantId = authContext.tenantId
    val profileId = authContext.profileId
    // A given app becomes a one-element set; an absent app gives an empty set, which
    // buildSolrQuery widens to every app.
    val app = filters?.app?.let { setOf(it) } ?: emptySet()
    val archiveStatus = filters?.archiveStatus ?: ArchiveStatus.NOT_ARCHIVED

    // The lambda adds the facet fields and tagged filters after all base filters are in place.
    val solrQuery =
      buildSolrQuery(
        SearchParam(
          tenantId = tenantId,
          searcherId = profileId,
          query = query,
          app = app,
          sortBy = sortBy,
          sortDirection = sortDirection,
          offset = offset,
          count = count,
          archiveStatus = archiveStatus
        )
      ) { q ->
        addFacetFieldsAndFilters(q, filters)
      }
        ?: return SearchResult(
          offset = offset.toLong(), totalCount = 0, rows = emptyList(), searchTypeResultCounts = emptyList(),
          fileTypeResultCounts = emptyList()
        )

    // Any Solr exception is logged in send and rethrown to the caller.
    val searchQueryResponse = send(solrQuery)
    // Conversion issues a second Solr query for the parents of the returned rows.
    return toSearchResult(searchQueryResponse)
  }

  /**
   * Plain search without facets or parent lookup; when no app is readable it returns a zero count
   * and no rows.
   */
  fun search(searchParam: SearchParam): SearchResponse {
    val query = buildSolrQuery(searchParam) ?: return SearchResponse(0, emptyList())
    val response = send(query)
    return toSearchResponse(response)
  }

  /**
   * Variant that loosens matching and disables highlighting, then returns raw beans without
   * highlighting or dynamic-field maps.
   */
  fun experimentalBM25Search(
    searchParam: SearchParam,
    overrideParams: Map<String, Array<String>>?
  ): List<SolrSearchResult> {

    // Because configure runs last, this mm of 25% replaces any minimumMatch set from searchParam.
    val solrQuery = buildSolrQuery(searchParam) { q ->
      q.setParam("mm", "25%")
      q.setHighlight(false)
      // overrideParams are applied after the fixed settings, so they can replace the relevance
      // parameters set just above; any other name is ignored.
      overrideParams?.filterKeys { it in OVERRIDABLE_PARAMS }?.forEach { (k, v) ->
        q.setParam(k, *v)
      }
    } ?: return emptyList()

    val response = send(solrQuery)

    // Documents map straight to beans; none of the conversion in toSearchResponse is applied.
    return response.getBeans(SolrSearchResult::class.java)
  }

  /**
   * Streams all Solr documents in batches using cursor-based pagination (cursorMark),
   * sorted by `id asc`.
   *
   * @param batchSize Number of documents per batch (default: 100)
   * @param types Set of SearchTypes to filter on (null = all types)
   * @param tenantId Tenant to filter on (null = all tenants)
   * @return Sequence of SolrSearchResult, fetched batch by batch
   */
  fun streamAllSolrDocuments(
    batchSize: Int = 100,
    types: Set<SearchType>? = null,
    tenantId: TenantId? = null
  ): Sequence<SolrSearchResult> = sequence {

    // Cursor paging starts from the start mark; no start offset is ever set, since Solr pages by
    // the returned mark instead.
    var cursorMark = CursorMarkParams.CURSOR_MARK_START

    val baseQuery = SolrQuery("*:*")
    baseQuery.setRows(batchSize)
    baseQuery.addSort(SolrQuery.SortClause("id", SolrQuery.ORDER.asc))
    // An empty set adds no filter, so null types or a null tenant leave that field unrestricted.
    addFieldFilterQuery(baseQuery, "type", types ?: emptySet())
    addFieldFilterQuery(baseQuery, "tenant_id", setOfNotNull(tenantId?.toCanonicalId()))

    var totalFetched = 0

    while (true) {
      // The same query object is reused and only the cursor parameter changes on each loop.
      baseQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark)

      // The sequence is lazy, so each request runs on the consumer's thread when iteration reaches
      // it, and iterating again starts over from the first batch.
      val response = send(baseQuery)
      val batch = response.getBeans(SolrSearchResult::class.java)

      // With 250 matching documents and batchSize 100, requests return 100, 100 and 50 documents,
      // and the fourth returns none and ends the loop here.
      if (batch.isEmpty()) break

      // Lazy yield one doc at a time
      for (doc in batch) yield(doc)

      totalFetched += batch.size
      LOG.info("Streamed batch of {} documents (total: {})", batch.size, totalFetched)

      val nextCursorMark = response.nextCursorMark ?: break
      // Solr returns the same mark once the results are exhausted, which is a second stop
      // condition.
      if (nextCursorMark == cursorMark) break

      cursorMark = nextCursorMark
    }
  }

  /**
   * Results keep the iteration order of ids, ids Solr does not return are dropped, and the content
   * field is included.
   */
  fun loadDocumentsByIds(ids: Set<String>): List<SolrSearchResult> {
    if (ids.isEmpty()) return emptyList()
    val docsFromSolr = getByIds(solrClient, ids, REQUESTED_FIELDS_WITH_CONTENT)

    return ids.mapNotNull { docsFromSolr[it] }
  }

  /**
   * While the connector reports the news archive as disabled, the requested status is ignored and
   * no archive filter is added.
   */
  private fun effectiveArchiveStatus(archiveStatus: ArchiveStatus): ArchiveStatus =
    if (superopertyConnector.isNewsArchiveEnabled()) archiveStatus else ArchiveStatus.ALL

  private fun buildSolrQuery(
    params: SearchParam,
    configure: (SolrQuery) -> Unit = {}
  ): SolrQuery? {
    val profileId = params.searcherId
    // An empty app set means every JustApp entry is requested.
    val requestedApps = params.app.ifEmpty { JustApp.entries.toSet() }
    // With no searcherId the permission check is skipped and all requested apps are used.
    val readableApps = profileId
      ?.let { permissionService.filterReadableApps(it, params.tenantId, requestedApps) }
      ?: requestedApps

    // Null is returned only for a known searcher with no readable app; an anonymous search always
    // gets a query.
    if (profileId != null && readableApps.isEmpty()) return null

    val query = SolrQuery()

    applyBaseSearchParams(query, params)

    // -- Date filters
    params.modifiedAfter?.let {
      // The lower bound is exclusive, so a document modified exactly at modifiedAfter does not
      // match.
      query.addFilterQuery("modify_date:{${it.toInstant()} TO *]")
    }

    params.modifiedBefore?.let {
      // The upper bound is exclusive as well, so a document modified exactly at modifiedBefore is
      // excluded.
      query.addFilterQuery("modify_date:[* TO ${it.toInstant()}}")
    }

    addArchiveStatusFilterQuery(query, effectiveArchiveStatus(params.archiveStatus))

    // A blank minimumMatch leaves mm unset here.
    if (!params.minimumMatch.isNullOrBlank()) {
      query.setParam("mm", params.minimumMatch)
    }

    // -- Set core filter queries
    addFieldFilterQuery(query, "type", params.type)
    // Readable apps are OR-joined, so a document matches if it belongs to any of them.
    addFieldFilterQuery(query, "just_app_id", readableApps)
    // The name is searched across both fields in one eDisMax filter.
    addEDisMaxFilterQueries(query, listOf("name", "name_substring"), params.name)
    addEDisMaxFilterQueries(query, "content", params.content)
    // Tags are AND-joined, so tags a and b give "tags:a AND tags:b" and a document needs both.
    addFieldFilterQuery(query, "tags", params.tag, joiner = " AND ")
    addFieldFilterQuery(query, "id", params.id)
    addFieldFilterQuery(query, "!id", params.excludeId)
    addFieldFilterQuery(query, "parent_id", params.parentId)

    // -- Dynamic fields
    addDynamicFieldFilters(query, "searchable_fields_", params.searchableFields)
    // Each key becomes its own filter, so all keys must match.
    addDynamicFieldFilters(query, "additional_fields_", params.additionalFields)
    addDynamicFieldFilters(query, "!additional_fields_", params.excludeAdditionalFields)

    query.setRequestHandler("/justSearch")

    // Runs last so that its settings override anything set above.
    configure(query)

    return query
  }

  private fun applyBaseSearchParams(query: SolrQuery, params: SearchParam) {
    // A blank query leaves q unset.
    if (!params.query.isBlank()) {
      query.setQuery(params.query)
    }
    query.setHighlight(true)
    // SortBy.NAME with DESC gives "name_sort desc"; any other direction than ASC sorts descending.
    query.add(
      "sort",
      toSortField(params.sortBy) + " " + if (params.sortDirection == SortDirection.ASC) "asc" else "desc"
    )
    // Offset and count are passed through unchanged and are not bounds-checked here.
    query.set("start", params.offset.toString())
    query.set("rows", params.count.toString())
    // The content field is fetched only when includeContent is set.
    query.set("fl", if (params.includeContent) REQUESTED_FIELDS_WITH_CONTENT else REQUESTED_FIELDS)

    // -- Always set tenantId
    query.add("tenantId", params.tenantId.toCanonicalId())

    // -- Only set justRoles if profileId is defined
    params.searcherId?.let { searcherId ->
      val searchRoles = permissionService.getSearchRoles(searcherId).joinToString(" ")
      query.add("justRoles", searchRoles)
    }
  }


  /**
   * Send the query to solr and returns the result as a QueryResponse
   *
   * @return QueryResponse from Solr containing the result of the query
   */
  internal fun send(solrQuery: SolrQuery): QueryResponse {
    // POST carries the parameters in the request body instead of the URL; the companion has a
    // static twin of this method for getByIds.
    return try {
      solrClient.query(solrQuery, SolrRequest.METHOD.POST)
    } catch (e: Exception) {
      LOG.error("Error occurred while executing query $solrQuery", e)
      throw e
    }

  }

  /**
   * Creates a SearchResult based on the data from Solr.
   *
   * @param queryResponse The QueryResponse from a query executed against Solr.
   * @return A SearchResult based on the data from Solr.
   */
  private fun toSearchResult(
    queryResponse: QueryResponse
  ): SearchResult {
    val searchResponse = toSearchResponse(queryResponse)
    // Collecting into a set fetches each parent only once, however many rows share it.
    val parentIds = searchResponse.results.mapNotNullTo(mutableSetOf()) { it.parentId?.toCanonicalId() }
    val parentInfo = getParentInfo(solrClient, parentIds)

    // SearchType.valueOf throws for a facet value that is not an enum name, and that failure
    // aborts the whole search.
    val searchTypeResultCounts = queryResponse.facetFields.firstOrNull { it.name == "type" }
      ?.values
      ?.map { SearchTypeResultCount(type = SearchType.valueOf(it.name), count = it.count) }

    val fileTypeResultCounts = queryResponse.facetFields.firstOrNull { it.name == FILE_TYPE_FILTER_FIELD }
      ?.values
      ?.map { DriveFileTypeResultCount(type = SearchDriveFileType.valueOf(it.name), count = it.count) }


    // Start 20 with 10 returned rows gives 30; the size counts returned documents, including any
    // later dropped by conversion.
    val nextOffset = queryResponse.results.start + queryResponse.results.size
    val numFound = queryResponse.results.numFound
    val dtos = searchResponse.results.map {
      // Parents are looked up by canonical id, and a parent missing from Solr yields null.
      it.toDto(it.parentId?.let { parentId -> parentInfo[parentId.toCanonicalId()] })
    }
    return SearchResult(
      offset = nextOffset,
      totalCount = numFound,
      rows = dtos,
      searchTypeResultCounts = searchTypeResultCounts ?: emptyList(),
      fileTypeResultCounts = fileTypeResultCounts ?: emptyList()
    )
  }

  companion object {
    private val LOG = LoggerFactory.getLogger(SearchService::class.java)
    /**
     * Filters tagged with these names are excluded from the matching facet, so the counts show
     * every type and file type, not just the selected one.
     */
    private const val SEARCH_TYPE_FILTER_TAG = "search_type_filter"
    private const val FILE_TYPE_FILTER_TAG = "file_type_filter"
    /**
     * Only these names may be overridden by experimentalBM25Search callers.
     */
    private val OVERRIDABLE_PARAMS = setOf("mm", "qf", "pf", "ps", "tie", "hl")
    private val FILE_TYPE_FILTER_FIELD = "additional_fields_${GlobalAdditionalFields.FILE_TYPE}"
    /**
     * The wildcards fetch all dynamic fields, which getDynamicFields later splits by prefix.
     */
    private const val REQUESTED_FIELDS =
      "id, type, just_app_id, modify_date, name, parent_id, score, additional_fields_*, searchable_fields_*"

    private val REQUESTED_FIELDS_WITH_CONTENT = "$REQUESTED_FIELDS, content"
    private const val REQUESTED_FIELDS_FOR_PARENT_INFO = "id, name, type"

    private fun toSortField(sortBy: SortBy): String =
      when (sortBy) {
        SortBy.NAME -> "name_sort"
        SortBy.JUST_APP_ID -> "just_app_id"
        SortBy.MODIFY_DATE -> "modify_date"
        SortBy.SCORE -> "score"
      }

    /**
     * An empty parentId means no parent, and multi-valued content is joined with newlines; the
     * valueOf calls throw on unknown values, which toSearchResults catches.
     */
    private fun toSearchResult(
      solrSearchResult: SolrSearchResult,
      additionalDataMap: Map<String, Map<String, List<String>>>,
      searchableFieldsMap: Map<String, Map<String, List<String>>>,
      highlightingMap: Map<String, Map<String, List<String>>>
    ): de.braretix.search.shared.model.SearchResult {
      val id = SearchableId.fromCanonicalId(solrSearchResult.id)
      val app = JustApp.valueOf(solrSearchResult.justApp)
      val type = SearchType.valueOf(solrSearchResult.type)
      val name = solrSearchResult.name
      val parentId = if (solrSearchResult.parentId.isNotEmpty()) {
        SearchableId.fromCanonicalId(solrSearchResult.parentId)
      } else {
        null
      }
      val content = solrSearchResult.content.joinToString(separator = "\n")
      val modifyDate = solrSearchResult.modifyDate

      val additionalData = additionalDataMap[solrSearchResult.id] ?: emptyMap()
      val searchableFields = searchableFieldsMap[solrSearchResult.id] ?: emptyMap()
      val highlighting = highlightingMap[solrSearchResult.id] ?: emptyMap()

      return de.braretix.search.shared.model.SearchResult(
        id, app, type, name, parentId, content, modifyDate, additionalData, searchableFields, highlighting,
        solrSearchResult.score
      )
    }

    /**
     * A document that fails conversion is logged and dropped, so rows can be fewer than returned
     * documents while totalCount stays numFound.
     */
    private fun toSearchResults(
      solrResults: List<SolrSearchResult>,
      additionalDataMap: Map<String, Map<String, List<String>>> = emptyMap(),
      searchableFieldsMap: Map<String, Map<String, List<String>>>,
      highlightingMap: Map<String, Map<String, List<String>>> = emptyMap()
    ): List<de.braretix.search.shared.model.SearchResult> =
      solrResults.mapNotNull { solrResult ->
        try {
          toSearchResult(solrResult, additionalDataMap, searchableFieldsMap, highlightingMap)
        } catch (e: Exception) {
          LOG.error("Failed to create SearchResult from solr data. Result will be ignored.", e)
          null
        }
      }

    /**
     * Every result id gets a highlighting entry, which is empty when Solr returned none.
     */
    private fun toSearchResponse(queryResponse: QueryResponse): SearchResponse {
      val solrResults = queryResponse.getBeans(SolrSearchResult::class.java)
      val resultIds = solrResults.map { it.id }
      val highlighting = queryResponse.highlighting ?: emptyMap()
      val highlightingMap = resultIds.associateWith { highlighting[it] ?: emptyMap() }

      val additionalDataMap = getDynamicFields(queryResponse, "additional_fields_")
      val searchableFieldsMap = getDynamicFields(queryResponse, "searchable_fields_")

      return SearchResponse(
        totalCount = queryResponse.results.numFound,
        results = toSearchResults(solrResults, additionalDataMap, searchableFieldsMap, highlightingMap)
      )
    }

    /**
     * Maps each document id to its fields that start with the prefix, keyed without the prefix;
     * for example additional_fields_file_type becomes file_type.
     */
    private fun getDynamicFields(response: QueryResponse, fieldPrefix: String): Map<String, Map<String, List<String>>> {
      val results = response.results ?: return emptyMap()

      return results.associateBy { it["id"].toString() }.mapValues {
        // A multi-valued field becomes a list of strings, and a single value becomes a one-element
        // list.
        it.value.filterKeys { key -> key.startsWith(fieldPrefix) }
          .mapKeys { entry -> entry.key.split(fieldPrefix)[1] }
          .mapValues { entry ->
            (entry.value as? List<Any?>)?.map { it.toString() } ?: listOf(entry.value.toString())
          }
      }
    }

    /**
     * Adds the filter queries using the eDisMax query parser.
     *
     * @param fields The fields to query against.
     * @param q The search string.
     */
    private fun addEDisMaxFilterQueries(query: SolrQuery, fields: List<String>, q: String) =
      addEDisMaxFilterQueries(query, fields.joinToString(" "), q)

    /**
     * Adds the filter queries using the eDisMax query parser.
     *
     * @param fields The fields to query against.
     * @param q The search string.
     */
    private fun addEDisMaxFilterQueries(query: SolrQuery, fields: String, q: String) {

      // An empty string adds no filter; the whole input is escaped so operators in it match
      // literally, and q.op=AND with mm=100% requires every term.
      if (q.isNotEmpty()) {
        query.addFilterQuery("{!edismax q.op=AND qf='$fields' mm=100%}" + ClientUtils.escapeQueryChars(q))
      }

    }

    /**
     * Adds a list of field based filter queries to the query.
     *
     * @param field        The field to query against.
     * @param filterValues A list of values to query against.
     */
    private fun <T> addFieldFilterQuery(
      query: SolrQuery, field: String, filterValues: Collection<T>,
      joiner: String = " OR "
    ) {
      // Values are escaped and joined, so type values A and B give "type:A OR type:B"; an empty
      // collection adds nothing.
      if (filterValues.isNotEmpty()) {
        query.addFilterQuery(
          filterValues.joinToString(separator = joiner) { s -> field + ":" + ClientUtils.escapeQueryChars(s.toString()) })
      }
    }

    private fun addDynamicFieldFilters(
      query: SolrQuery, prefix: String, filters: Map<String, List<String>>
    ) {

      if (filters.isNotEmpty()) {
        for ((key, values) in filters) {
          // Only empty strings are dropped, so values "red" and "" under key color give one filter
          // on prefix plus color:red; a key left with no values adds nothing.
          values.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let {
            query.addFilterQuery(
              it.joinToString(" AND ") { s -> "$prefix$key:" + ClientUtils.escapeQueryChars(s) })
          }
        }
      }

    }

    /**
     * The app and search type are inserted via toString unescaped, while the file type is escaped.
     */
    private fun addFacetFieldsAndFilters(query: SolrQuery, filters: Filter?) {
      query.addFacetField("{!ex=$SEARCH_TYPE_FILTER_TAG}type")
      query.addFacetField("{!ex=$FILE_TYPE_FILTER_TAG}$FILE_TYPE_FILTER_FIELD")
      filters?.app?.let { query.addFilterQuery("just_app_id:$it") }
      filters?.searchType?.let { query.addFilterQuery("{!tag=$SEARCH_TYPE_FILTER_TAG}type:$it") }
      filters?.fileType?.let { query.addFilterQuery("{!tag=$FILE_TYPE_FILTER_TAG}$FILE_TYPE_FILTER_FIELD:${ClientUtils.escapeQueryChars(it)}") }

    }

    private fun addArchiveStatusFilterQuery(query: SolrQuery, archiveStatus: ArchiveStatus) =
      when (archiveStatus) {
        // A purely negative clause needs the *:* base; documents with no archive_date, or one in
        // the future, count as not archived.
        ArchiveStatus.NOT_ARCHIVED -> query.addFilterQuery("(*:* -archive_date:[* TO NOW])")
        // Archived means an archive_date at or before the time of the query.
        ArchiveStatus.ARCHIVED -> query.addFilterQuery("archive_date:[* TO NOW]")
        ArchiveStatus.ALL -> {}
      }

    private fun send(client: SolrClient, solrQuery: SolrQuery): QueryResponse {
      return try {
        client.query(solrQuery, SolrRequest.METHOD.POST)
      } catch (e: Exception) {
        LOG.error("Error occurred while executing query $solrQuery", e)
        throw e
      }

    }

    /**
     * Rows equals the number of ids so every match fits on one page; the returned map is keyed by
     * id without any order.
     */
    private fun getByIds(
      client: SolrClient, ids: Set<String>, requestedFields: String
    ): Map<String, SolrSearchResult> {
      if (ids.isEmpty()) return emptyMap()

      val solrQuery = SolrQuery()

      solrQuery.setQuery("*:*")
      solrQuery.set("fl", requestedFields)
      solrQuery.set(CommonParams.ROWS, ids.size.toString())
      solrQuery.setHighlight(false)

      // The terms parser matches any id in the pipe-separated list.
      solrQuery.addFilterQuery("{!terms f=id separator='|'}" + ids.joinToString("|"))

      val response = send(client, solrQuery)
      val beans = response.getBeans(SolrSearchResult::class.java)

      return beans.associateBy { it.id }
    }

    private fun getParentInfo(client: SolrClient, ids: Set<String>): Map<String, SearchResultParentDto> {
      val byIds = getByIds(client, ids, REQUESTED_FIELDS_FOR_PARENT_INFO)
      return byIds.mapValues {
        // SearchType.valueOf throws for an unknown parent type, and nothing here catches it.
        SearchResultParentDto(it.value.id, it.value.name, SearchType.valueOf(it.value.type))
      }
    }
  }
}
