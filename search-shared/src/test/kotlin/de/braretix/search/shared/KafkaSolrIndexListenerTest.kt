/*
 * Drives the listener end to end. It uses a real SolrIndexHandler, a test loader backed by a real
 * queue over a MockProducer, and a connector whose HTTP client records each post. Reindex
 * instructions show up in the producer's history, and index or delete calls show up in calls. One
 * test checks that a reindex queues FULL instructions for the loader's ids. The other checks
 * indexing, deletion, skipped unparsable records and the contexts passed to the loader.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.core.type.TypeReference
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SolrIndexInstruction
import de.braretix.search.shared.model.SolrIndexType
import de.braretix.search.shared.model.TenantId
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.producer.MockProducer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Instant
import java.util.stream.Stream

class KafkaSolrIndexListenerTest {
    private val tenant = TenantId.random()
    private val existing = SearchableId("1", "POST")
    private val gone = SearchableId("2", "POST")
    private val calls = mutableListOf<Pair<String, Any>>()
    /**
     * With autocomplete on, each send completes at once, so history() holds the records without a
     * flush.
     */
    private val producer = MockProducer(true, null, StringSerializer(), StringSerializer())
    private val queue = SolrIndexQueue(KafkaCleaningProducerImpl(producer) { error("not used") }, object : SearchConfigProvider {
        // The flag is on so that the queue sends what the loader queues.
        override val nextSearchEnabled = true
    })
    private val loadedContexts = mutableListOf<LoaderContext>()

    private val loader = object : DefaultSolrIndexDataLoader(JustApp.NEWS, "1.0", queue) {
        // Only NEWS_POST for this tenant lists ids, two of them. Any other type or tenant yields
        // nothing.
        override fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId> =
            if (type == SearchType.NEWS_POST && tenantId == tenant) Stream.of(existing, gone) else Stream.empty()

        override fun loadFullData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialFullUpdateSolrDocument?> {
            loadedContexts += context
            // existing maps to the document and every other id maps to null, which the handler
            // treats as deleted.
            return ids.associateWith { id -> document.takeIf { id == existing } }
        }
    }

    /**
     * document is declared after loader, but it is only read when loadFullData runs, and by then
     * it is initialized.
     */
    private val document = JustSocialFullUpdateSolrDocument(
        id = existing, type = SearchType.NEWS_POST, name = "post", app = JustApp.NEWS,
        modifiedDate = Instant.EPOCH, publicationDate = Instant.EPOCH, content = "text",
    )

    /**
     * Only postJsonNoResponse records anything. The other methods return an empty string or throw.
     */
    private val connector = SearchServiceInternalConnector(object : SearchHttpClient {
        override fun getText(path: String) = ""
        override fun <T : Any> postJson(path: String, body: Any, responseType: Class<T>): T = error("unused")
        override fun <T : Any> postJsonWithTypeRef(path: String, body: Any, responseType: TypeReference<T>): T = error("unused")
        override fun postJsonNoResponse(path: String, body: Any) {
            calls += path to body
        }
    })

    private val listener = KafkaSolrIndexListener(SolrIndexHandler(loader, connector))

    /**
     * All values go to partition 0 of the queue topic, with offsets 0, 1, 2 and so on in the order
     * given.
     */
    private fun records(vararg values: String) = ConsumerRecords(
        mapOf(TopicPartition(SolrIndexQueue.TOPIC, 0) to values.mapIndexed { i, v -> ConsumerRecord(SolrIndexQueue.TOPIC, 0, i.toLong(), "k", v) }),
        emptyMap(),
    )

    /**
     * Instructions are written with the shared mapper, the same JSON form the tests expect the
     * listener to read.
     */
    private fun json(id: SearchableId?, type: SearchType, indexType: SolrIndexType, tenantId: TenantId? = null) =
        SharedSearchObjectMapper.writeValueAsString(SolrIndexInstruction(id, type, indexType, tenantId))

    @Test
    fun `a reindex queues every id the loader lists for its own types`() {
        listener.onSolrIndexQueue(
            records(
                json(null, SearchType.NEWS_POST, SolrIndexType.REINDEX, tenant),
                json(null, SearchType.WIKI_ARTICLE, SolrIndexType.REINDEX, tenant),
            ),
        )
        // Only the two NEWS_POST ids appear, keyed by their canonical ids. The WIKI_ARTICLE
        // reindex adds nothing.
        assertEquals(listOf("POST,1", "POST,2"), producer.history().map { it.key() })
        assertEquals(
            SolrIndexType.FULL,
            SharedSearchObjectMapper.readValue(producer.history().first().value(), SolrIndexInstruction::class.java).indexType,
        )
        // A reindex makes no HTTP call, because it only queues new instructions.
        assertEquals(emptyList<Any>(), calls)
    }

    @Test
    fun `loaded documents are indexed, ids that no longer load are deleted, unparsable records skipped`() {
        // The WIKI_ARTICLE update for id 5 produces no delete. That shows the handler dropped it
        // before loading.
        listener.onSolrIndexQueue(
            records(
                "not an instruction",
                json(existing, SearchType.NEWS_POST, SolrIndexType.FULL),
                json(gone, SearchType.NEWS_POST, SolrIndexType.FULL),
                json(existing, SearchType.NEWS_POST, SolrIndexType.METADATA),
                json(SearchableId("5", "WIKI_ARTICLE"), SearchType.WIKI_ARTICLE, SolrIndexType.FULL),
            ),
        )
        // The FULL group comes first because it appears first, and within it the index call comes
        // before the delete. The metadata group then sends the metadata form of the same document.
        assertEquals(
            listOf(
                "/indexSolrDocuments" to listOf(document),
                "/deleteSolrDocuments" to listOf(gone),
                "/indexSolrDocuments" to listOf(document.toMetadataAtomicUpdateSolrDocument()),
            ),
            calls,
        )
        // distinct() is used because the loader may be called more than once with the same
        // context.
        assertEquals(listOf(LoaderContext(SearchType.NEWS_POST)), loadedContexts.distinct())
    }
}
