/*
 * Sends instructions through SolrIndexQueue to an embedded single-node KRaft broker and reads them
 * back with a plain consumer. The test checks that the three update kinds arrive keyed by the id's
 * canonical id and that a reindex arrives with a null key. It also checks that nothing is sent
 * once nextSearchEnabled is off.
 */
package de.braretix.search.shared

import de.braretix.kafka.client.KafkaCleaningProducerImpl
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SolrIndexInstruction
import de.braretix.search.shared.model.SolrIndexType
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker
import java.time.Duration

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SolrIndexQueueTest {
    /**
     * One broker with one partition, and the topic is created up front. With a single partition,
     * the records are read back in send order.
     */
    private val broker = EmbeddedKafkaKraftBroker(1, 1, SolrIndexQueue.TOPIC)

    /**
     * afterPropertiesSet starts the broker before the test runs.
     */
    @BeforeAll
    fun start() = broker.afterPropertiesSet()

    @AfterAll
    fun stop() = broker.destroy()

    @Test
    fun `instructions arrive on the queue topic keyed by canonical id, none while next search is off`() {
        val config = object : SearchConfigProvider {
            // A var, so that the test can switch the flag off partway through.
            override var nextSearchEnabled = true
        }
        val producer = KafkaProducer(
            mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to broker.brokersAsString),
            StringSerializer(), StringSerializer(),
        )
        val queue = SolrIndexQueue(KafkaCleaningProducerImpl(producer) { error("not used") }, config)
        // For this POST id, the expected instructions carry the type NEWS_POST.
        val post = SearchableId("1", "POST")

        queue.queueFullIndex(listOf(post))
        queue.queueMetadataAtomicUpdate(listOf(post))
        queue.queueContentAtomicUpdate(listOf(post))
        queue.reindex(listOf(SearchType.WIKI_ARTICLE))
        // The flag goes off before the last send, so the instruction for id 2 must not appear.
        config.nextSearchEnabled = false
        queue.queueFullIndex(listOf(SearchableId("2", "POST")))
        // flush waits until every sent record is acknowledged by the broker.
        producer.flush()

        // A new group id with earliest offset reset reads the topic from its start.
        val records = KafkaConsumer(
            mapOf<String, Any>(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to broker.brokersAsString,
                ConsumerConfig.GROUP_ID_CONFIG to "queue-test",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ),
            StringDeserializer(), StringDeserializer(),
        ).use { consumer ->
            consumer.subscribe(listOf(SolrIndexQueue.TOPIC))
            val all = mutableListOf<Pair<String?, SolrIndexInstruction>>()
            val read = {
                consumer.poll(Duration.ofMillis(500)).map {
                    it.key() to SharedSearchObjectMapper.readValue(it.value(), SolrIndexInstruction::class.java)
                }
            }
            // The test polls for up to 20 seconds until four instructions have arrived.
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline && all.size < 4) all += read()
            // Four more polls pick up any record beyond the expected four, such as one for id 2,
            // so that the exact list comparison catches it.
            repeat(4) { all += read() }
            all
        }

        // The list comparison is exact, so it checks order, keys, contents and the absence of
        // extra records.
        assertEquals(
            listOf(
                "POST,1" to SolrIndexInstruction(post, SearchType.NEWS_POST, SolrIndexType.FULL),
                "POST,1" to SolrIndexInstruction(post, SearchType.NEWS_POST, SolrIndexType.METADATA),
                "POST,1" to SolrIndexInstruction(post, SearchType.NEWS_POST, SolrIndexType.CONTENT),
                null to SolrIndexInstruction(null, SearchType.WIKI_ARTICLE, SolrIndexType.REINDEX),
            ),
            records,
        )
    }
}
