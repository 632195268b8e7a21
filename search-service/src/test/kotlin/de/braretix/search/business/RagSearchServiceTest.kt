/*
 * Unit tests for how RagSearchService budgets, selects, cuts and assembles its results. The
 * embedding model, Solr (behind SearchService) and the database are mocks, while the chunker and
 * the selection logic are real objects. Each test builds its own service through service() with
 * the properties it needs, and candidate() supplies ready-scored chunks. Seeded Random instances
 * keep the sampling steps repeatable, so exact picks can be asserted. The last test stubs the
 * whole pipeline, from permissions to neighbouring chunks, and checks the finished response.
 */
package de.braretix.search.business

import de.braretix.search.business.RagSearchService.Candidate
import de.braretix.search.business.model.SolrSearchResult
import de.braretix.search.config.model.RagSearchProperties
import de.braretix.search.connector.superoperty.SuperopertyConnector
import de.braretix.search.persistence.ContentChunkRepository
import de.braretix.search.persistence.model.DbContentChunk
import de.braretix.search.persistence.model.NearestChunkRow
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.RagSearchChunk.Companion.ContentScope
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.TenantId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

/** The model, Solr (through SearchService) and the database are mocked; the selection runs for real. */
class RagSearchServiceTest {
    /**
     * A real chunker with a window of 10 and an overlap of 2. The last test depends on this:
     * stitching "0123456789", "89abcdefgh" and "ghij" drops the two overlapping characters at each
     * seam and gives "0123456789abcdefghij".
     */
    private val chunker = SlidingWindowChunker(chunkSize = 10, overlap = 2)
    private val permissionService = mock(PermissionService::class.java)
    private val contentChunkService = mock(ContentChunkService::class.java)
    private val contentChunkRepository = mock(ContentChunkRepository::class.java)
    private val searchService = mock(SearchService::class.java)
    private val embeddingService = mock(EmbeddingService::class.java)

    /**
     * Every call builds a fresh service over the same mock fields, so stubs set in a test also
     * apply to the service it builds afterwards.
     */
    private fun service(properties: RagSearchProperties = RagSearchProperties()) = RagSearchService(
        embeddingService, permissionService, contentChunkService, contentChunkRepository, searchService,
        SuperopertyConnector(false), chunker, properties,
    )

    /**
     * Registers Mockito's any() matcher, then returns null cast unchecked to T, so that the
     * matcher can stand in for a non-null Kotlin parameter type when stubbing.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> any(): T {
        Mockito.any<T>()
        return null as T
    }

    /**
     * Builds a Candidate for document "POST,<doc>" with chunk text "c<doc>-<index>" and type
     * NEWS_POST. The distance defaults to 1 - score, so a score of 0.9 gives a distance of about
     * 0.1.
     */
    private fun candidate(doc: Int, index: Int, score: Double, distance: Double = 1 - score) =
        Candidate(NearestChunkRow(UUID.randomUUID(), "POST,$doc", index, "c$doc-$index", "NEWS_POST", distance), score)

    @Test
    fun `type budgets split maxK times the multiplier by the normalised weights`() {
        // Worked example: the weights 3, 1 and 0 sum to 4, and maxK 4 times the multiplier 10
        // gives 40. That splits into 30 for wiki articles and 10 for news posts, and the type
        // weighted 0 is missing from the map.
        val budgets = service(RagSearchProperties(candidateMultiplier = 10, typeWeights = mapOf("WIKI_ARTICLE" to 3.0, "NEWS_POST" to 1.0, "DRIVE_FILE" to 0.0)))
            .typeBudgets(4)
        assertEquals(mapOf(SearchType.WIKI_ARTICLE to 30, SearchType.NEWS_POST to 10), budgets)
    }

    @Test
    fun `selection keeps at most maxPerDocument chunks per document, best score first`() {
        // Twelve candidates spread round-robin over documents 0, 1 and 2 (it % 3), with scores
        // falling by 0.01 from 1.00 to 0.89. Each document therefore holds four chunks.
        val candidates = (0 until 12).map { candidate(doc = it % 3, index = it, score = 1.0 - it / 100.0) }
        // With a cap of 2 per document across 3 documents, up to 6 chunks can qualify, so asking
        // for 5 is reachable only if the cap is kept.
        val rag = service(RagSearchProperties(maxPerDocument = 2, recallCandidateFraction = 1.0, recallMaxCandidates = 30))

        val picked = rag.select(candidates, 5, Random(7))
        assertEquals(5, picked.size)
        assertTrue(picked.groupBy { it.row.documentId }.values.all { it.size <= 2 })
        // The picks must come back already ordered by descending score, not in sampling order.
        assertEquals(picked.sortedByDescending { it.score }, picked)
    }

    @Test
    fun `diversity first fills the documents in order of smallest distance before sampling`() {
        // POST,3 is boosted above POST,2, but POST,2 is nearer; sampling alone would take POST,1 twice.
        val candidates = listOf(candidate(1, 0, 0.9), candidate(1, 1, 0.89), candidate(3, 0, 0.0125, distance = 0.99), candidate(2, 0, 0.011, distance = 0.989))
        // With diversity first, each document is first represented by its nearest chunk: POST,1 at
        // about 0.1, POST,2 at 0.989 and POST,3 at 0.99. maxK 2 takes the first two, even though
        // POST,3 scores higher than POST,2.
        val picked = service(RagSearchProperties(diversityFirst = true, recallCandidateFraction = 1.0)).select(candidates, 2, Random(1))
        assertEquals(setOf("POST,1", "POST,2"), picked.map { it.row.documentId }.toSet())
    }

    @Test
    fun `quality cut keeps chunks near the best score, cuts at the widest gap, keeps minKeep`() {
        // The scores are already sorted in descending order. The gaps between neighbours are 0.02,
        // 0.18 and 0.01.
        val sorted = listOf(candidate(1, 0, 0.90), candidate(2, 0, 0.88), candidate(3, 0, 0.70), candidate(4, 0, 0.69))
        val cut = { factor: Double, gap: Double?, minKeep: Int ->
            service(RagSearchProperties(qualityCut = RagSearchProperties.QualityCut(true, factor, gap, minKeep))).qualityCut(sorted).size
        }
        // With factor 0.93 the floor is 0.90 × 0.93 = 0.837, so 0.90 and 0.88 stay. With factor
        // 0.5 and gap 0.1, all four pass the floor of 0.45, but the 0.18 gap cuts after 0.88. A
        // gap limit of 0.5 is never reached, so four remain.
        assertEquals(2, cut(0.93, null, 1))
        assertEquals(2, cut(0.5, 0.1, 1))
        assertEquals(4, cut(0.5, 0.5, 1))
        // Factor 0.99 gives a floor of 0.891, which keeps only 0.90, but minKeep 3 raises the
        // count to three. The default properties leave all four chunks.
        assertEquals(3, cut(0.99, null, 3))
        assertEquals(4, service().qualityCut(sorted).size)
    }

    @Test
    fun `a short document comes whole, a long one as its chunk stitched with its neighbours`() {
        val tenant = TenantId.random()
        // The searcher may read only NEWS and holds the single role "profile:1". The query embeds
        // to a zero vector because only the stubbed nearest-chunk rows matter here.
        `when`(permissionService.filterReadableApps(ProfileId(1), tenant, setOf(JustApp.NEWS))).thenReturn(setOf(JustApp.NEWS))
        `when`(permissionService.getSearchRoles(ProfileId(1))).thenReturn(listOf("profile:1"))
        `when`(embeddingService.embedQuery(anyString())).thenReturn(FloatArray(3))
        // The nearest-chunk search returns chunk 0 of POST,1 and chunk 1 of POST,2. The keyword
        // and Solr searches return nothing, so these two rows are the only candidates.
        `when`(contentChunkService.searchNearestChunksByType(any(), any(), any(), any(), any(), anyInt(), any())).thenReturn(
            listOf(candidate(1, 0, 0.9).row, candidate(2, 1, 0.8).row),
        )
        `when`(searchService.experimentalBM25Search(any(), any())).thenReturn(emptyList())
        `when`(searchService.search(any())).thenReturn(SearchResponse(0, emptyList()))
        // "short text" has 10 characters and fits the 20-character limit set below. The 50 x's of
        // POST,2 do not, so POST,2 must be answered from its chunks.
        `when`(searchService.loadDocumentsByIds(any())).thenReturn(
            listOf(
                SolrSearchResult(id = "POST,1", name = "Short", content = listOf("short text")),
                SolrSearchResult(id = "POST,2", name = "Long", content = listOf("x".repeat(50))),
            ),
        )
        val now = Instant.now()
        // For chunk 1 of POST,2, the neighbours are requested as the range of indexes 0 to 2.
        // Stitched with the chunker's overlap of 2, they give the expected 20 characters.
        `when`(contentChunkRepository.findByDocumentIdAndChunkIndexBetween("POST,2", 0, 2)).thenReturn(
            listOf("0123456789", "89abcdefgh", "ghij").mapIndexed { i, c -> DbContentChunk(UUID.randomUUID(), "POST,2", i, c, "", null, SearchType.NEWS_POST, now, now) },
        )

        val response = service(RagSearchProperties(contentScope = RagSearchProperties.ContentScopePolicy(maxDocumentChars = 20)))
            .ragSearch(RagSearchParam(tenant, ProfileId(1), "query", null, null, null, null, setOf(JustApp.NEWS), maxK = 2), Random(3))

        assertEquals(
            listOf(
                Triple("Short", "short text", ContentScope.FULL_DOCUMENT),
                Triple("Long", "0123456789abcdefghij", ContentScope.CHUNK),
            ),
            response.chunks.map { Triple(it.title, it.content, it.contentScope) },
        )
    }
}
