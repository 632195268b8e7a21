package de.braretix.search.business

import de.braretix.search.config.model.RagSearchProperties
import de.braretix.search.connector.superoperty.SuperopertyConnector
import de.braretix.search.persistence.ContentChunkRepository
import de.braretix.search.persistence.model.NearestChunkRow
import de.braretix.search.shared.model.ArchiveStatus
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.RagFollowUpDocumentInfo
import de.braretix.search.shared.model.RagProfileResult
import de.braretix.search.shared.model.RagSearchChunk
import de.braretix.search.shared.model.RagSearchChunk.Companion.ContentScope
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.RagSearchResponse
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import org.springframework.stereotype.Service
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

/**
 * RAG retrieval: the chunks nearest to the query that the searcher may read, selected and widened to
 * their context as [RagSearchProperties] describes, with matching profiles and follow-up documents.
 */
@Service
class RagSearchService(
    private val embeddingService: EmbeddingService,
    private val permissionService: PermissionService,
    private val contentChunkService: ContentChunkService,
    private val contentChunkRepository: ContentChunkRepository,
    private val searchService: SearchService,
    private val superopertyConnector: SuperopertyConnector,
    private val chunker: Chunker,
    private val properties: RagSearchProperties,
) {
    /** A candidate chunk with its (possibly boosted) similarity score. */
    data class Candidate(val row: NearestChunkRow, val score: Double)

    /**
     * The random source drives the weighted sampling in select. A seeded one makes the choice of
     * chunks repeatable.
     */
    fun ragSearch(param: RagSearchParam, random: kotlin.random.Random = kotlin.random.Random.Default): RagSearchResponse {
        /**
         * An empty app filter means all apps before the permission check. If none of them is
         * readable, the response is empty and nothing is embedded or searched.
         */
        val apps = permissionService.filterReadableApps(param.searcherId, param.tenantId, param.apps.ifEmpty { JustApp.entries.toSet() })
        if (apps.isEmpty()) return RagSearchResponse.EMPTY
        val roles = permissionService.getSearchRoles(param.searcherId)
        /**
         * A non-blank recallQuery replaces the query for the vector search only.
         */
        val queryVector = embeddingService.embedQuery(param.recallQuery?.takeIf { it.isNotBlank() } ?: param.query)
        val archiveStatus = if (superopertyConnector.isNewsArchiveEnabled()) ArchiveStatus.NOT_ARCHIVED else ArchiveStatus.ALL

        val rows = contentChunkService.searchNearestChunksByType(
            queryVector, typeBudgets(param.maxK), param.tenantId.value, roles, apps, properties.maxPerDocument, archiveStatus,
        )
        /**
         * Similarity is 1 - distance, so a distance of 0.25 gives 0.75 before any boost.
         */
        val boosted = bm25Boost(rows.map { Candidate(it, 1.0 - it.distance) }, param)
            .sortedByDescending { it.score }
        val candidates = qualityCut(boosted)
        val selected = select(candidates, param.maxK, random)

        val documents = searchService.loadDocumentsByIds(selected.map { it.row.documentId }.toSet()).associateBy { it.id }
        val chunks = toChunks(selected, documents.mapValues { it.value.name to it.value.content.joinToString("\n") })
        val profiles = if (JustApp.PEOPLE in apps) profiles(param) else emptyList()
        /**
         * Follow-ups come from the boosted list before the quality cut, so documents removed by
         * the cut can still be suggested.
         */
        val followUps = if (param.includeFollowUpDocs) followUps(boosted, selected, param.maxK) else emptyList()
        return RagSearchResponse(chunks, profiles, followUps)
    }

    /** `maxK * candidateMultiplier` candidates, split over the types by their resolved weights. */
    fun typeBudgets(maxK: Int): Map<SearchType, Int> {
        val total = maxK * properties.candidateMultiplier
        // Each share is rounded up, so the sum can exceed the total. Example: maxK 5, multiplier 4
        // and weights 0.5, 0.3, 0.2 give 10, 6 and 4. A weight of 0.33 would give ceil(6.6) = 7.
        return properties.typeWeightsResolved().mapValues { (_, weight) -> ceil(total * weight).toInt() }
    }

    /** Chunks of documents that match the BM25 query strongly score `(1 + bm25BoostWeight)` times higher. */
    private fun bm25Boost(candidates: List<Candidate>, param: RagSearchParam): List<Candidate> {
        if (properties.bm25BoostWeight <= 0.0 || candidates.isEmpty()) return candidates
        val hits = searchService.experimentalBM25Search(
            SearchParam(
                tenantId = param.tenantId,
                searcherId = param.searcherId,
                query = param.bm25Query?.takeIf { it.isNotBlank() } ?: param.query,
                id = candidates.map { SearchableId.fromCanonicalId(it.row.documentId) }.toSet(),
                count = candidates.size,
                archiveStatus = ArchiveStatus.ALL,
            ),
            null,
        )
        val best = hits.maxOfOrNull { it.score } ?: return candidates
        // Example: a best hit of 12 makes every hit scoring 6 or more strong.
        val strong = hits.filter { it.score >= best * STRONG_BM25_FRACTION }.map { it.id }.toSet()
        return candidates.map {
            // With bm25BoostWeight 0.5, a score of 0.8 becomes 1.2, so boosted scores can exceed
            // 1.
            if (it.row.documentId in strong) it.copy(score = it.score * (1 + properties.bm25BoostWeight)) else it
        }
    }

    /**
     * Keeps the chunks scoring at least `best * bestFactor`, then cuts at the widest gap between
     * neighbouring scores when it reaches `gapThreshold`; at least `minKeep` stay.
     */
    fun qualityCut(sorted: List<Candidate>): List<Candidate> {
        val cut = properties.qualityCut
        if (!cut.enabled || sorted.isEmpty()) return sorted
        val best = sorted.first().score
        var kept = sorted.filter { it.score >= best * cut.bestFactor }
        cut.gapThreshold?.let { threshold ->
            val widest = (1 until kept.size).maxByOrNull { kept[it - 1].score - kept[it].score }
            if (widest != null && kept[widest - 1].score - kept[widest].score >= threshold) kept = kept.take(widest)
        }
        // The fallback takes minKeep from the uncut list, not from kept.
        return if (kept.size >= cut.minKeep) kept else sorted.take(cut.minKeep)
    }

    /**
     * Up to [maxK] chunks from the top `recallCandidateFraction` of the candidates (at most
     * `recallMaxCandidates`), no more than `maxPerDocument` per document: with `diversityFirst` the
     * nearest chunk of each document first, in order of distance, the rest drawn with weight
     * `score ^ recallScoreWeight`.
     */
    fun select(sorted: List<Candidate>, maxK: Int, random: kotlin.random.Random): List<Candidate> {
        // The pool is never smaller than maxK. Example: 40 candidates, fraction 0.5,
        // recallMaxCandidates 15 and maxK 5 give max(5, min(15, 20)) = 15.
        val poolSize = maxOf(maxK, minOf(properties.recallMaxCandidates, ceil(sorted.size * properties.recallCandidateFraction).toInt()))
        val pool = sorted.take(poolSize)
        val chosen = mutableListOf<Candidate>()
        val perDocument = mutableMapOf<String, Int>()
        fun take(candidate: Candidate) {
            // Candidate is a data class, so membership is decided by row and score.
            if (chosen.size >= maxK || candidate in chosen) return
            if ((perDocument[candidate.row.documentId] ?: 0) >= properties.maxPerDocument) return
            chosen += candidate
            perDocument.merge(candidate.row.documentId, 1, Int::plus)
        }
        // Ordered by raw distance, so the BM25 boost does not affect which documents go first. In
        // the sampling that follows, ln(u)/w sorts like u^(1/w), and the lower bound on u avoids
        // ln(0).
        if (properties.diversityFirst) pool.sortedBy { it.row.distance }.distinctBy { it.row.documentId }.forEach(::take)
        // Weighted sampling without replacement: the largest u^(1/w) keys win, one key per candidate.
        pool.filter { it !in chosen }
            .map { it to ln(random.nextDouble().coerceAtLeast(Double.MIN_VALUE)) / weight(it) }
            .sortedByDescending { it.second }
            .forEach { take(it.first) }
        // The result is ordered by score, not by the order of picking.
        return chosen.sortedByDescending { it.score }
    }

    /**
     * The weight must stay positive because the sampling key divides by it. All scores at or below
     * MIN_WEIGHT share the weight MIN_WEIGHT ^ recallScoreWeight.
     */
    private fun weight(candidate: Candidate) = candidate.score.coerceAtLeast(MIN_WEIGHT).pow(properties.recallScoreWeight)

    /**
     * A document that is allowed whole and not longer than `maxDocumentChars` is given once as
     * [ContentScope.FULL_DOCUMENT]; otherwise each chunk comes with its neighbours within
     * `neighborChunkRadius`, stitched in document order.
     */
    private fun toChunks(selected: List<Candidate>, documents: Map<String, Pair<String, String>>): List<RagSearchChunk> {
        val scope = properties.contentScope
        val fullDocuments = mutableSetOf<String>()
        return selected.mapNotNull { candidate ->
            val row = candidate.row
            // A document that did not load gets an empty title and text, and therefore takes the
            // chunk-window branch.
            val (title, text) = documents[row.documentId] ?: ("" to "")
            if (scope.allowFullDocument && text.isNotEmpty() && text.length <= scope.maxDocumentChars) {
                // Only the first selected chunk of a fully shown document produces an entry. Later
                // ones are dropped, so the list can be shorter than selected.
                if (!fullDocuments.add(row.documentId)) return@mapNotNull null
                RagSearchChunk(row.documentId, row.chunkIndex, title, text, candidate.score, ContentScope.FULL_DOCUMENT)
            } else {
                val window = contentChunkRepository.findByDocumentIdAndChunkIndexBetween(
                    row.documentId, row.chunkIndex - scope.neighborChunkRadius, row.chunkIndex + scope.neighborChunkRadius,
                )
                // With no stored neighbours, the row's own text from the nearest search is used.
                val content = if (window.isEmpty()) row.content else chunker.stitchWindow(window.map { it.content })
                RagSearchChunk(row.documentId, row.chunkIndex, title, content, candidate.score, ContentScope.CHUNK)
            }
        }
    }

    private fun profiles(param: RagSearchParam): List<RagProfileResult> =
        searchService.search(
            SearchParam(
                tenantId = param.tenantId,
                searcherId = param.searcherId,
                query = param.domainScopedQuery?.takeIf { it.isNotBlank() } ?: param.query,
                type = setOf(SearchType.PROFILE),
                count = param.maxK,
                archiveStatus = ArchiveStatus.ALL,
            ),
        ).results.map {
            RagProfileResult(ProfileId.fromCanonicalId(it.id.toCanonicalId()), it.name, it.additionalFields, it.searchableFields, it.score)
        }

    /** The best further documents among the candidates that no selected chunk comes from. */
    private fun followUps(candidates: List<Candidate>, selected: List<Candidate>, maxK: Int): List<RagFollowUpDocumentInfo> {
        val used = selected.map { it.row.documentId }.toSet()
        // candidates are sorted by score, so distinctBy keeps each document's best candidate.
        val best = candidates.filter { it.row.documentId !in used }.distinctBy { it.row.documentId }.take(maxK)
        val names = searchService.loadDocumentsByIds(best.map { it.row.documentId }.toSet()).associate { it.id to it.name }
        return best.map { RagFollowUpDocumentInfo(SearchableId.fromCanonicalId(it.row.documentId), names[it.row.documentId] ?: "", it.score) }
    }

    companion object {
        /** A BM25 hit is strong when it scores at least this share of the best hit. */
        private const val STRONG_BM25_FRACTION = 0.5
        private const val MIN_WEIGHT = 1e-6
    }
}
