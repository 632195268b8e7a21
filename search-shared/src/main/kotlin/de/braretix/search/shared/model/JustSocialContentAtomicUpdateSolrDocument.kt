package de.braretix.search.shared.model

/**
 * Content-only update of an indexed item; a null content removes it.
 */
data class JustSocialContentAtomicUpdateSolrDocument(
    override val id: SearchableId,
    val content: String?,
) : JustSocialSolrDocument {
    override val indexType: String
        get() = INDEX_TYPE

    companion object {
        /**
         * This is also the JSON indexType id, so changing it breaks the reading of queued
         * documents.
         */
        const val INDEX_TYPE = "contentUpdate"
    }
}
