/*
 * Turns reindex requests and per-id index updates into SolrIndexInstruction messages, serializes
 * each with SharedSearchObjectMapper and sends it to one fixed Kafka topic, keyed by the canonical
 * id. The public methods differ only in the SolrIndexType they attach. All of them pass through
 * queueInstruction, which logs a warning instead of sending when no producer was supplied.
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

class SolrIndexQueue(
    private val kafkaProducer: KafkaCleaningProducer<String, String>?
) {
    companion object {
        const val TOPIC = "just.search-service.solr.index.queue"
        private val LOG = LoggerFactory.getLogger(SolrIndexQueue::class.java)
    }

    /**
     * Emits one REINDEX instruction per search type with no id, so these records carry a null key;
     * a null tenantId is passed through unchanged.
     */
    fun reindex(types: List<SearchType>, tenantId: TenantId? = null) {
        types.forEach {
            queueInstruction(SolrIndexInstruction(null, it, SolrIndexType.REINDEX, tenantId))
        }
    }

    fun queueFullIndex(ids: List<SearchableId>, searchType: SearchType) {
        queueIndexType(ids, searchType, SolrIndexType.FULL)
    }

    fun queueMetadataAtomicUpdate(ids: List<SearchableId>, searchType: SearchType) {
        queueIndexType(ids, searchType, SolrIndexType.METADATA)
    }

    fun queueContentAtomicUpdate(ids: List<SearchableId>, searchType: SearchType) {
        queueIndexType(ids, searchType, SolrIndexType.CONTENT)
    }

    private fun queueIndexType(
        ids: List<SearchableId>,
        searchType: SearchType,
        type: SolrIndexType
    ) {
        // One message is sent per id, so an empty list sends nothing.
        ids.map { SolrIndexInstruction(it, searchType, type) }
            .forEach(this::queueInstruction)
    }

    private fun queueInstruction(instruction: SolrIndexInstruction) {
        // When the producer is null, the safe call yields null and control falls through to the
        // warning instead of returning.
        if (
            kafkaProducer?.send(
                ProducerRecord(
                    TOPIC,
                    instruction.id?.toCanonicalId(),
                    SharedSearchObjectMapper.writeValueAsString(instruction)
                )
            ) != null
        ) {
            return
        }
        LOG.warn("Kafka producer is not available. Solr index instruction will not be queued: $instruction")
    }
}
