package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A document sent to the search service for indexing; its JSON names its kind in `indexType`.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "indexType")
@JsonSubTypes(
    JsonSubTypes.Type(JustSocialFullUpdateSolrDocument::class, name = JustSocialFullUpdateSolrDocument.INDEX_TYPE),
    JsonSubTypes.Type(JustSocialMetadataAtomicUpdateSolrDocument::class, name = JustSocialMetadataAtomicUpdateSolrDocument.INDEX_TYPE),
    JsonSubTypes.Type(JustSocialContentAtomicUpdateSolrDocument::class, name = JustSocialContentAtomicUpdateSolrDocument.INDEX_TYPE),
)
sealed interface JustSocialSolrDocument {
    val id: SearchableId
    /**
     * Each subtype returns its own INDEX_TYPE constant, and the JSON type id is read from it.
     */
    val indexType: String
}
