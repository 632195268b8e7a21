package de.braretix.search.shared.model

import java.util.Date

/**
 * Search expression parameter.
 */
class SearchParam(// Tenant ID
    val tenantId: TenantId,
    // Profile ID of the user doing the search.
    // When this searcherId is null, the search does not take user access rights into account and will return all indexed objects that are found!
    val searcherId: ProfileId? = null,
    // Search string
    val query: String = "",
    // Only search for the following types. An empty set of types is the same as searching for any type.
    val type: Set<SearchType> = setOf(),
    // Only search for the following apps. An empty set of apps is the same as searching for any app.
    val app: Set<JustApp> = setOf(),
    // Search documents with name containing the search term.
    val name: String = "",
    // Search documents with content containing the search term.
    val content: String = "",
    // Search documents with tags contained in the passed set. An empty tags set is the same as searching for any tag.
    val tag: Set<String> = setOf(),
    // Search documents with IDs contained in the passed set. An empty IDs set is the same as searching for any object ID.
    val id: Set<SearchableId> = setOf(),
    // Search documents with IDs contained not in the passed set. An empty excludeId set is the same as not searching for ID exclusions.
    val excludeId: Set<SearchableId> = setOf(),
    // Search documents with parent IDs contained in the passed set. An empty parent IDs set is the same as searching for any object parent ID.
    val parentId: Set<SearchableId> = setOf(),
    // Searchable fields within the documents content_text as map of field names to a list of terms.
    // Terms are interpreted as a logical AND.
    val searchableFields: Map<String, List<String>> = mapOf(),
    // Additional fields to filter outside of content_text.
    val additionalFields: Map<String, List<String>> = mapOf(),
    // Fields to exclude in a NOT match outside of content_text.
    val excludeAdditionalFields: Map<String, List<String>> = mapOf(),
    // Filter that only returns documents modified after the specified date. If not set, the date check is disabled.
    val modifiedAfter: Date? = null,
    // Filter that only returns documents modified before the specified date. If not set, the date check is disabled.
    val modifiedBefore: Date? = null,
    // Flag to indicate whether content should be returned as well.
    val includeContent: Boolean = false,
    // Offset for the result list.
    val offset: Int = 0,
    // Max number of search results to return.
    val count: Int = 100,
    // sort by field
    val sortBy: SortBy = SortBy.NAME,
    // sort direction
    val sortDirection: SortDirection = SortDirection.ASC,
    // minimum number of matching terms. e.g. "33%" for at least 33% matches.
    val minimumMatch: String? = null,
    // Archive status of the documents to find; only applied while the news archive is enabled.
    val archiveStatus: ArchiveStatus = ArchiveStatus.NOT_ARCHIVED
)
