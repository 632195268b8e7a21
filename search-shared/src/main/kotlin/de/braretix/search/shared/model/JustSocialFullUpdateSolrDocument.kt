/*
 * Models one searchable item as a full Solr document and splits it into two partial documents for
 * atomic updates. One carries every field except content, and the other carries only the id and
 * content. Both conversions copy values across unchanged, so a new field must also be mapped in
 * the matching method to appear in partial updates.
 */
package de.braretix.search.shared.model

import java.time.Instant

/**
 * When nameSort is omitted it takes the value of name, so sorting falls back to the raw name.
 */
data class JustSocialFullUpdateSolrDocument(
    override val id: SearchableId,
    val type: SearchType,
    val name: String,
    val app: JustApp,
    val modifiedDate: Instant,
    val publicationDate: Instant,
    val tenantId: TenantId? = null,
    val visibleByParentId: SearchableId? = null,
    val visibleForRoles: Set<String>? = null,
    val restrictedVisibleForParentId: SearchableId? = null,
    val restrictedVisibleForRoles: Set<String>? = null,
    val nameSort: String = name,
    val content: String? = null,
    val parentId: SearchableId? = null,
    val tags: List<String>? = null,
    val searchableFields: Map<String, List<String>> = emptyMap(),
    val additionalFields: Map<String, String> = emptyMap(),
    val visibilityRestricted: Boolean = false,
    val archiveDate: Instant? = null,
    val directParentId: SearchableId? = null,
) : JustSocialSolrDocument {

    /**
     * Every instance reports the same constant, whatever its field values.
     */
    override val indexType: String
        get() = INDEX_TYPE

    fun toMetadataAtomicUpdateSolrDocument() = JustSocialMetadataAtomicUpdateSolrDocument(
        id = id,
        type = type,
        name = name,
        app = app,
        modifiedDate = modifiedDate,
        publicationDate = publicationDate,
        tenantId = tenantId,
        visibleByParentId = visibleByParentId,
        visibleForRoles = visibleForRoles,
        restrictedVisibleForParentId = restrictedVisibleForParentId,
        restrictedVisibleForRoles = restrictedVisibleForRoles,
        nameSort = nameSort,
        parentId = parentId,
        tags = tags,
        searchableFields = searchableFields,
        additionalFields = additionalFields,
        visibilityRestricted = visibilityRestricted,
        archiveDate = archiveDate,
        directParentId = directParentId,
    )

    /**
     * Content may be null here and is passed on as is.
     */
    fun toContentAtomicUpdateSolrDocument() = JustSocialContentAtomicUpdateSolrDocument(
        id = id,
        content = content
    )

    companion object {
        const val INDEX_TYPE = "fullIndex"
    }
}
