/*
 * Turns batches from the Solr index queue topic into index instructions for a SolrIndexHandler.
 * Each batch first drops records whose key or value failed deserialization, logging where they
 * sat. The rest have their JSON value parsed with the shared mapper, and unparseable ones are
 * skipped. Whatever survives goes to the handler in a single call, so it may receive an empty
 * list.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.module.kotlin.readValue

import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.SolrIndexInstruction

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.serializer.SerializationUtils

class KafkaSolrIndexListener(private val solrIndexHandler: SolrIndexHandler) {
    /**
     * The listener takes a whole ConsumerRecords batch. Because idIsGroup is false, the id is not
     * used as the consumer group id.
     */
    @KafkaListener(
        id = "solrIndexQueueConsumer",
        containerFactory = "solrIndexQueueConsumerFactory",
        topics = ["just.search-service.solr.index.queue"],
        idIsGroup = false
    )
    fun onSolrIndexQueue(records: ConsumerRecords<String, String>) {
        solrIndexHandler
            .handleIndexInstruction(
                records.filterAndLogDeserializationErrors()
                    .mapNotNull { it.toIndexInstruction() }
            )
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(KafkaSolrIndexListener::class.java)

        /**
         * Catches any Throwable, including Errors, and logs the key and raw value so the record
         * can be found. Returning null lets mapNotNull drop it rather than fail the batch.
         */
        fun ConsumerRecord<String, String>.toIndexInstruction(): SolrIndexInstruction? {
            return try {
                SharedSearchObjectMapper.readValue(this.value())
            } catch (e: Throwable) {
                LOG.warn(
                    "Failed to parse record[key=${this.key()}, value=${this.value()}] to search id. We will skip this record.",
                    e
                )
                null
            }
        }

        fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> {
            // Logs under the class of the ConsumerRecords instance itself.
            val logAccessor = LogAccessor(this::class.java)

            // Spring Kafka's error-handling deserializer stores a failure in a record header
            // instead of throwing. Here both the key and value headers are checked and each
            // failure gets its own log line. A record is kept only when neither header holds an
            // exception.
            return this.filter { record ->
                val keyDeserializationException = SerializationUtils.getExceptionFromHeader(
                    record,
                    SerializationUtils.KEY_DESERIALIZER_EXCEPTION_HEADER,
                    logAccessor,
                )
                keyDeserializationException?.let {
                    logAccessor.error(
                        it,
                        "Skip Record at offset ${record.offset()} on partition ${record.partition()}. Failed to deserialize record key.",
                    )
                }

                val valueDeserializationException = SerializationUtils.getExceptionFromHeader(
                    record,
                    SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER,
                    logAccessor,
                )
                valueDeserializationException?.let {
                    logAccessor.error(
                        it,
                        "Skip Record at offset ${record.offset()} on partition ${record.partition()}. Failed to deserialize record value.",
                    )
                }
                valueDeserializationException == null && keyDeserializationException == null
            }
        }
    }
}
