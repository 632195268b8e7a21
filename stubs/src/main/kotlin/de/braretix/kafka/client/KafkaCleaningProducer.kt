// Stand-in for the maker's Kafka client library, which no registry serves: only the members this
// project calls, over a real KafkaProducer.
package de.braretix.kafka.client

import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import java.util.concurrent.Future

interface KafkaCleaningProducer<K, V> : AutoCloseable {
    fun send(record: ProducerRecord<K, V>): Future<RecordMetadata>
}
