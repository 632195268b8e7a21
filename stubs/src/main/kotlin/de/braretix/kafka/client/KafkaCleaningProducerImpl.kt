// Stand-in for the maker's Kafka client library, which no registry serves: only the members this
// project calls, over a real KafkaProducer.
package de.braretix.kafka.client

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import java.util.Properties
import java.util.concurrent.Future

class KafkaCleaningProducerImpl<K, V>(
    private val closingKafkaProducer: Producer<K, V>,
    val createConsumer: (TopicPartition) -> Consumer<K, V>,
) : KafkaCleaningProducer<K, V> {

    override fun send(record: ProducerRecord<K, V>): Future<RecordMetadata> = closingKafkaProducer.send(record)

    override fun close() = closingKafkaProducer.close()

    companion object {
        /** A string consumer assigned to the one partition, outside any consumer group. */
        fun createStringConsumer(topicPartition: TopicPartition, kafkaProps: Properties): Consumer<String, String> {
            val props = Properties().apply {
                putAll(kafkaProps)
                remove(ConsumerConfig.GROUP_ID_CONFIG)
            }
            return KafkaConsumer(props, StringDeserializer(), StringDeserializer()).apply {
                assign(listOf(topicPartition))
            }
        }
    }
}
