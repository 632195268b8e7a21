package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

/**
 * Implemented by each app that feeds the index: loads its documents by id. A null value in a
 * returned map means the document no longer exists.
 */
interface SolrIndexDataLoader {
    fun getVersion(): String

    fun handledApp(): JustApp

    fun handlerTypes(): List<SearchType>

    fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?)

    /**
     * A null map makes the handler send neither index nor delete requests for these ids. An id
     * left out of the map is deleted, the same as a null value.
     */
    fun loadFullData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialFullUpdateSolrDocument?>?

    fun loadMetaData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument?>?

    fun loadContentData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument?>?
}
