/*
 * Builds the Kafka string producer bean for the search code. Producer and consumer settings start
 * from the Spring Boot Kafka properties and are then overridden here. The producer is wrapped so
 * that closing it waits for pending sends, and the cleaning producer gets a factory that creates a
 * consumer for each topic partition on demand.
 */
package de.braretix.search.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.time.Duration
import java.util.Properties

@Configuration
class KafkaConfiguration(
    @Value("\${kafka.consumer-max-chunk-size:100}") private val defaultMaxChunkSize: Int,
    private val kafkaProperties: KafkaProperties
) {

    /**
     * Spring calls close on this bean at shutdown; the consumer factory passes no group id, so
     * those consumers get none from here.
     */
    @Bean(destroyMethod = "close")
    fun createStringProducer(): KafkaCleaningProducer<String, String> =
        KafkaCleaningProducerImpl(
            ClosingKafkaProducer(defaultProducerConfig())
        ) { topicPartition ->
            KafkaCleaningProducerImpl.createStringConsumer(topicPartition, defaultConsumerConfig(null))
        }

    private fun defaultConsumerConfig(groupId: String?) = Properties().apply {
        putAll(kafkaProperties.buildConsumerProperties())
        put("enable.auto.commit", "false")
        put("auto.offset.reset", "earliest")
        // Caps the records per poll at the configured chunk size, which is 100 unless
        // kafka.consumer-max-chunk-size is set.
        put("max.poll.records", defaultMaxChunkSize)
        groupId?.let { put("group.id", it) }
    }

    private fun defaultProducerConfig() = Properties().apply {
        putAll(kafkaProperties.buildProducerProperties())
        put("acks", "all")
        put("retries", 0)
        put("batch.size", 16384)
        put("linger.ms", 1)
        put("buffer.memory", 33554432)
    }

    class ClosingKafkaProducer(properties: Properties) : KafkaProducer<String, String>(
        properties,
        StringSerializer(),
        StringSerializer()
    ) {
        override fun close() {
            super.close(Duration.ofMinutes(1))
        }
    }
}
