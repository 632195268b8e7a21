/*
 * Builds the service's Kafka beans from Spring Boot's KafkaProperties plus fixed overrides. The
 * string producer bean wraps a producer that closes with a one-minute timeout, and it gets a
 * factory for consumers without a group id. The app-config listener container uses a consumer
 * factory whose group id matches the listener's id. Settings are put after the Boot properties, so
 * they override them.
 */
package de.braretix.search.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.ExponentialBackOffWithMaxRetries
import java.time.Duration
import java.util.Properties

@Configuration
class KafkaConfiguration(
    @Value("\${kafka.consumer-max-chunk-size:100}")
    private val defaultMaxChunkSize: Int,
    private val kafkaProperties: KafkaProperties,
) {

    /**
     * destroyMethod makes Spring close the wrapper at shutdown; each consumer the lambda creates
     * gets a freshly built config with no group id of its own.
     */
    @Bean(destroyMethod = "close")
    fun createStringProducer(): KafkaCleaningProducer<String, String> =
        KafkaCleaningProducerImpl(
            closingKafkaProducer = ClosingKafkaProducer(properties = defaultProducerConfig()),
            createConsumer = { topicPartition ->
                KafkaCleaningProducerImpl.createStringConsumer(
                    topicPartition = topicPartition,
                    kafkaProps = defaultConsumerConfig(groupId = null),
                )
            },
        )

    /**
     * Eigene Consumer-Factory + Containerfactory fürs App-Config-Topic. Die Konfiguration kommt über `kafkaProperties.buildConsumerProperties()`.
     */
    @Bean
    fun appConfigListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, String> =
        ConcurrentKafkaListenerContainerFactory<String, String>().apply {
            setConsumerFactory(DefaultKafkaConsumerFactory(
                defaultConsumerConfig("just.search-service.appConfigConsumer") as Map<String, Any>,
                StringDeserializer(),
                StringDeserializer(),
            ))
            // Failed records are retried with exponential backoff by the default error handler
            // instead of being skipped at once, at most nine times before the record is skipped.
            setCommonErrorHandler(DefaultErrorHandler(ExponentialBackOffWithMaxRetries(9)))
        }

    // region private

    private fun defaultConsumerConfig(groupId: String?): Properties =
        Properties().apply {
            putAll(kafkaProperties.buildConsumerProperties())
            // Auto commit is off, leaving offset commits to the code that uses the consumer;
            // earliest makes a group without stored offsets start from the oldest record.
            put("enable.auto.commit", "false")
            put("auto.offset.reset", "earliest")
            // Caps each poll at kafka.consumer-max-chunk-size records, 100 when unset.
            put("max.poll.records", defaultMaxChunkSize)
            // With null, any group.id coming from the Boot properties stays in place.
            groupId?.let { put("group.id", it) }
        }

    private fun defaultProducerConfig(): Properties =
        Properties().apply {
            putAll(kafkaProperties.buildProducerProperties())
            // acks=all waits for all in-sync replicas, and retries=0 means a failed send is not
            // resent by the producer itself; batch.size and buffer.memory are in bytes, and
            // linger.ms of 1 waits one millisecond to fill a batch.
            put("acks", "all")
            put("retries", 0)
            put("batch.size", 16384)
            put("linger.ms", 1)
            put("buffer.memory", 33554432)
        }
    // endregion

    // region helper class
    class ClosingKafkaProducer(properties: Properties) : KafkaProducer<String, String>(
        properties,
        StringSerializer(),
        StringSerializer(),
    ) {

        /**
         * The no-argument close is redirected to the timed overload, so shutdown waits at most one
         * minute for pending sends.
         */
        override fun close() {
            close(Duration.ofMinutes(1))
        }
    }
    // endregion
}
