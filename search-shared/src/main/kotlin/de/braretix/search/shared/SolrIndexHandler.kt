/*
 * Carries out queued index instructions for the types this service's loader handles. It first
 * drops instructions of other types, then splits the rest into reindex requests and per-id
 * updates. Reindexes are grouped by tenant and handed to the loader as one set of types. Updates
 * are grouped by index kind and search type, loaded in one batch per group, and the result is sent
 * to the search service: loaded documents are indexed and the other ids are deleted.
 */
package de.braretix.search.shared

import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SolrIndexInstruction
import de.braretix.search.shared.model.SolrIndexType
import org.slf4j.LoggerFactory

/**
 * Carries out the index instructions of the loader's types: a reindex goes to the loader, the
 * other kinds load documents and send them to the search service, and ids whose document no
 * longer loads are deleted there.
 */
class SolrIndexHandler(
    private val solrIndexDataLoader: SolrIndexDataLoader,
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
) {
    fun handleIndexInstruction(instructions: List<SolrIndexInstruction>) {
        // handlerTypes() is called again for each instruction, not once per batch.
        val handled = instructions.filter { it.type in solrIndexDataLoader.handlerTypes() }
        val (reindex, updates) = handled.partition { it.indexType == SolrIndexType.REINDEX }
        // A null tenant forms its own group, so a reindex without a tenant reaches the loader with
        // tenantId null.
        reindex.groupBy { it.tenantId }.forEach { (tenantId, list) ->
            solrIndexDataLoader.handleReindexForTypes(list.map { it.type }.toSet(), tenantId)
        }
        // Update instructions without an id are dropped here. They are neither loaded nor logged.
        updates.filter { it.id != null }
            .groupBy { it.indexType to it.type }
            .forEach { (key, list) ->
                val ids = list.mapNotNull { it.id }.distinct()
                val context = LoaderContext(key.second)
                // FULL, and any other kind that is not a reindex, goes to loadFullData.
                val loaded: Map<SearchableId, JustSocialSolrDocument?> = when (key.first) {
                    SolrIndexType.METADATA -> solrIndexDataLoader.loadMetaData(ids, context)
                    SolrIndexType.CONTENT -> solrIndexDataLoader.loadContentData(ids, context)
                    else -> solrIndexDataLoader.loadFullData(ids, context)
                } ?: run {
                    // A null map skips only this group. None of its ids are indexed or deleted,
                    // and the other groups still run.
                    LOG.warn("Loader returned nothing for {} {} ids of type {}", ids.size, key.first, key.second)
                    return@forEach
                }
                val documents = ids.mapNotNull { loaded[it] }
                // An id missing from the map counts as deleted too, because map lookup returns
                // null. For ids [1, 2] and a map {1: doc}, doc is indexed and id 2 is deleted.
                val deleted = ids.filter { loaded[it] == null }
                // Within a group, the index call is sent before the delete call.
                if (documents.isNotEmpty()) searchServiceInternalConnector.indexSolrDocuments(documents)
                if (deleted.isNotEmpty()) searchServiceInternalConnector.deleteSolrDocuments(deleted)
            }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexHandler::class.java)
    }
}
