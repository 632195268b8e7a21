/*
 * Carries a search document's metadata without its content, marked by its own indexType.
 * toFullUpdateSolrDocument turns the same metadata into a full-update document by copying each
 * field and adding the given content.
 */
package de.braretix.search.shared.model

import java.time.Instant

/**
 * nameSort defaults to name, so name "Report" gives nameSort "Report" unless a different sort
 * value is passed.
 */
data class JustSocialMetadataAtomicUpdateSolrDocument(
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
    val parentId: SearchableId? = null,
    val tags: List<String>? = null,
    val searchableFields: Map<String, List<String>> = emptyMap(),
    val additionalFields: Map<String, String> = emptyMap(),
    val visibilityRestricted: Boolean = false,
    val archiveDate: Instant? = null,
    val directParentId: SearchableId? = null,
) : JustSocialSolrDocument {
    /**
     * Always reports the companion constant, so every instance shares one index type.
     */
    override val indexType: String
        get() = INDEX_TYPE

    /**
     * Content may be null and is passed through unchanged. The fields are copied one-for-one by
     * name, so a property added to this class is not carried over unless it is also added to this
     * call.
     */
    fun toFullUpdateSolrDocument(content: String?): JustSocialFullUpdateSolrDocument =
        JustSocialFullUpdateSolrDocument(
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
            content = content,
            parentId = parentId,
            tags = tags,
            searchableFields = searchableFields,
            additionalFields = additionalFields,
            visibilityRestricted = visibilityRestricted,
            archiveDate = archiveDate,
            directParentId = directParentId,
        )

    companion object {
        // Returned as indexType to tell this metadata-only document apart from full documents.
        const val INDEX_TYPE = "metadataUpdate"
    }
}
