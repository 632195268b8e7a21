package de.braretix.search.shared.model

import java.util.Date

/**
 * Parameters for a search.
 */
class SearchParam(
    val tenantId: TenantId,
    val searcherId: ProfileId? = null,
    val query: String = "",
    val type: Set<SearchType> = emptySet(),
    val app: Set<JustApp> = emptySet(),
    val name: String = "",
    val content: String = "",
    val tag: Set<String> = emptySet(),
    val id: Set<SearchableId> = emptySet(),
    val parentId: Set<SearchableId> = emptySet(),
    val searchableFields: Map<String, List<String>> = emptyMap(),
    val additionalFields: Map<String, List<String>> = emptyMap(),
    val modifiedAfter: Date? = null,
    val modifiedBefore: Date? = null,
    val includeContent: Boolean = false,
    val offset: Int = 0,
    val count: Int = 100,
    val sortBy: SortBy = SortBy.NAME,
    val sortDirection: SortDirection = SortDirection.ASC,
)
