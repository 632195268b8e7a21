/*
 * Queues and loads Solr index data for one app. A reindex request keeps only the search types that
 * belong to the handled app, streams each type's ids from the subclass, and sends them to the
 * index queue in batches of 1000. Metadata and content loads both start from the full-document
 * load and convert each document. A failure while loading one type is logged and the loop moves on
 * to the next type.
 */
package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.stream.Stream
import java.util.stream.StreamSupport

abstract class DefaultSolrIndexDataLoader(
    private val handledApp: JustApp,
    private val justVersion: String,
    protected val searchIndexQueue: SolrIndexQueue,
) : SolrIndexDataLoader {
    /**
     * Computed once at construction from handledApp; it both answers handlerTypes() and filters
     * reindex requests.
     */
    private val handlerTypes = SearchType.getByAppName(handledApp)

    override fun getVersion(): String {
        return justVersion
    }

    override fun handledApp(): JustApp {
        return handledApp
    }

    override fun handlerTypes(): List<SearchType> {
        return handlerTypes
    }

    override fun handleReindexForTypes(
        types: Set<SearchType>,
        tenantId: TenantId?,
    ) {
        for (type in types) {
            // Types of other apps are skipped silently, so a mixed set can be passed without
            // error.
            if (!handlerTypes.contains(type)) {
                continue
            }
            // Ids are grouped lazily into lists of 1000, e.g. 2500 ids become queue calls of 1000,
            // 1000 and 500. Batches queued before a RuntimeException stay queued.
            try {
                getAllSearchableIdForType(type, tenantId)
                    .chunked(1000)
                    .forEach(searchIndexQueue::queueFullIndex)
            } catch (e: RuntimeException) {
                LOG.error(
                    "Failed to load searchableIds for type = {} and tenantId = {}. " +
                        "Skip indexing this type.",
                    type,
                    tenantId,
                    e,
                )
            }
        }
    }

    protected abstract fun getAllSearchableIdForType(
        type: SearchType,
        tenantId: TenantId?,
    ): Stream<SearchableId>

    override fun loadMetaData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument?>? {
        // A null map from loadFullData stays null, and a null document keeps its key with a null
        // value.
        return loadFullData(ids, context)?.mapValues { entry: Map.Entry<SearchableId, JustSocialFullUpdateSolrDocument?> ->
            entry.value?.toMetadataAtomicUpdateSolrDocument()
        }
    }

    override fun loadContentData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument?>? {
        return loadFullData(ids, context)?.mapValues { entry: Map.Entry<SearchableId, JustSocialFullUpdateSolrDocument?> ->
            entry.value?.toContentAtomicUpdateSolrDocument()
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(SolrIndexHandler::class.java)

        // Lazily groups the stream's elements into lists of at most `size` elements.
        private fun <T> Stream<T>.chunked(size: Int): Stream<List<T>> {
            val iterator = iterator()
            val listIterator = object : Iterator<List<T>> {
                override fun hasNext(): Boolean = iterator.hasNext()

                // Each call pulls up to size elements, so only the last chunk can be shorter.
                // hasNext delegates to the source, so no empty trailing chunk is produced.
                override fun next(): List<T> {
                    val chunk = ArrayList<T>(size)
                    while (chunk.size < size && iterator.hasNext()) {
                        chunk.add(iterator.next())
                    }
                    return chunk
                }
            }
            // The Iterable always returns the same iterator, so the resulting sequential stream
            // can be traversed only once.
            return StreamSupport.stream(Iterable { listIterator }.spliterator(), false)
        }
    }
}
