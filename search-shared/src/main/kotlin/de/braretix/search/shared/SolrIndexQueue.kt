/*
 * Turns search types or searchable ids into SolrIndexInstruction messages and sends each one as
 * its own Kafka record on TOPIC, with the instruction serialized by SharedSearchObjectMapper. When
 * nextSearchEnabled is off, nothing is sent.
 */
package de.braretix.search.shared

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SolrIndexInstruction
import de.braretix.search.shared.model.SolrIndexType
import de.braretix.search.shared.model.TenantId
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory

/**
 * Sends solr index instructions to the Kafka index queue topic.
 */
class SolrIndexQueue(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val searchConfig: SearchConfigProvider,
) {
    fun reindex(
        types: Collection<SearchType>,
        tenantId: TenantId? = null,
    ) {
        // There is one REINDEX instruction per type and it has no id, so these records are sent
        // with a null key.
        types.forEach { type ->
            SolrIndexInstruction(id = null, type = type, indexType = SolrIndexType.REINDEX, tenantId = tenantId).addToQueue()
        }
    }

    fun queueFullIndex(ids: List<SearchableId>) {
        ids.queueIndexType(SolrIndexType.FULL)
    }

    fun queueMetadataAtomicUpdate(ids: List<SearchableId>) {
        ids.queueIndexType(SolrIndexType.METADATA)
    }

    fun queueContentAtomicUpdate(ids: List<SearchableId>) {
        ids.queueIndexType(SolrIndexType.CONTENT)
    }

    private fun List<SearchableId>.queueIndexType(type: SolrIndexType) {
        // Each id gets its own instruction, and its search type comes from the id's item type. No
        // tenantId is set on these instructions.
        map { SolrIndexInstruction(id = it, type = SearchType.fromItemType(it.type), indexType = type) }
            .forEach { it.addToQueue() }
    }

    private fun SolrIndexInstruction.addToQueue() {
        // The flag is read per instruction, so a change during a batch affects only the
        // instructions still to come.
        if (!searchConfig.nextSearchEnabled) {
            LOG.debug("Next Search is disabled. We will not add instruction to solr index queue.")
            return
        }
        // The canonical id is the record key, so instructions for the same id share a key and,
        // with Kafka's default partitioning, land in the same partition.
        kafkaProducer.send(ProducerRecord(TOPIC, id?.toCanonicalId(), SharedSearchObjectMapper.writeValueAsString(this)))
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexQueue::class.java)

        const val TOPIC = "just.search-service.solr.index.queue"
    }
}
