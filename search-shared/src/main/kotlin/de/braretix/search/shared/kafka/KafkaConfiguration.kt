/*
 * Builds the batch Kafka listener container factory through which the host's app consumes the
 * index queue. Base consumer properties come from Spring properties. The per-call chunk size and
 * fetch timeout then override the base poll size. Keys and values are wrapped so that
 * deserialization errors don't stop the consumer, and failed batches are retried with exponential
 * backoff.
 */
package de.braretix.search.shared.kafka

import de.braretix.search.shared.SolrIndexDataLoader
import org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG
import org.apache.kafka.common.config.SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG
import org.apache.kafka.common.config.SslConfigs.SSL_KEYSTORE_TYPE_CONFIG
import org.apache.kafka.common.config.SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG
import org.apache.kafka.common.config.SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.annotation.Bean
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.ExponentialBackOffWithMaxRetries
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import java.util.Properties

/**
 * When their properties are unset, the poll size defaults to 100 records and the SSL settings
 * default to empty strings.
 */
open class KafkaConfiguration(
    @param:Value("\${spring.kafka.bootstrap-servers}") private val bootstrapServers: String,
    @param:Value("\${kafka.consumer-max-chunk-size:100}") private val defaultMaxChunkSize: Int,
    @param:Value("\${spring.kafka.properties.security.protocol:PLAINTEXT}") private val securityProtocol: String,
    @param:Value("\${spring.kafka.properties.ssl.keystore.location:}") private val keystoreLocation: String,
    @param:Value("\${spring.kafka.properties.ssl.keystore.type:}") private val keystoreType: String,
    @param:Value("\${spring.kafka.properties.ssl.truststore.location:}") private val truststoreLocation: String,
    @param:Value("\${spring.kafka.properties.ssl.truststore.type:}") private val truststoreType: String
) {
    /**
     * Created only when the context holds a SolrIndexDataLoader bean.
     */
    @Bean
    @ConditionalOnBean(SolrIndexDataLoader::class)
    open fun solrIndexQueueConsumerFactory(
        solrIndexDataLoader: SolrIndexDataLoader,
        @Value("\${kafka.search-service.index.queue.chunk-size:1000}") maxChunkSize: Int,
        @Value("\${kafka.search-service.index.queue.timeout:1000}") maxTimeout: Int
    ): ConcurrentKafkaListenerContainerFactory<String, String> {
        // The group id includes the app's lowercased name. For NEWS it is
        // just.search-service.index.queue.news.updateIndexConsumer, so instances of one app share
        // a group and each app reads the whole topic.
        return defaultKafkaListenerContainerFactory(
            "just.search-service.index.queue.${solrIndexDataLoader.handledApp().name.lowercase()}.updateIndexConsumer",
            StringDeserializer(),
            StringDeserializer(),
            maxChunkSize,
            maxTimeout,
        )
    }

    /**
     * A null groupId leaves the group id unset.
     */
    private fun defaultConsumerConfig(groupId: String?) = Properties().apply {
        put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
        // Auto commit is off, so offsets are not committed by the Kafka client on its own
        // schedule.
        put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
        // A group with no committed offset starts at the beginning of the topic, so a new app's
        // group reads the instructions queued before it started.
        put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
        put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, defaultMaxChunkSize)
        groupId?.also { put(ConsumerConfig.GROUP_ID_CONFIG, it) }
        // An unset security protocol defaults to PLAINTEXT, Kafka's own default. Unset SSL
        // properties default to empty strings and are still put into the config.
        put(SECURITY_PROTOCOL_CONFIG, securityProtocol)
        put(SSL_KEYSTORE_LOCATION_CONFIG, keystoreLocation)
        put(SSL_KEYSTORE_TYPE_CONFIG, keystoreType)
        put(SSL_TRUSTSTORE_LOCATION_CONFIG, truststoreLocation)
        put(SSL_TRUSTSTORE_TYPE_CONFIG, truststoreType)
    }

    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(
        groupId: String?,
        keyDeserializer: Deserializer<K>,
        valueDeserializer: Deserializer<V>,
        maxChunkSize: Int? = null,
        maxTimeout: Int? = null
    ): ConcurrentKafkaListenerContainerFactory<K, V> {
        val factory = ConcurrentKafkaListenerContainerFactory<K, V>()
        factory.setConsumerFactory(DefaultKafkaConsumerFactory<K, V>(
            (defaultConsumerConfig(groupId) as MutableMap<String, Any>).apply {
                // A null chunk size or timeout keeps the base value.
                maxChunkSize?.also { this[MAX_POLL_RECORDS_CONFIG] = it }
                maxTimeout?.also { this[FETCH_MAX_WAIT_MS_CONFIG] = it }
            },
            // We want to catch deserialization problems during consuming so that a single unparseable message
            // doesn't result in a consumer crash causing all messages in the topic being unprocessable.
            ErrorHandlingDeserializer(keyDeserializer),
            ErrorHandlingDeserializer(valueDeserializer))
        )
        // With batch mode on, the listener receives each poll as one list of up to
        // max.poll.records records.
        factory.setBatchListener(true)
        // Failed batches are retried with exponential backoff using its default intervals, at most
        // nine times, before the error handler gives up.
        factory.setCommonErrorHandler(DefaultErrorHandler(ExponentialBackOffWithMaxRetries(9)))
        return factory
    }
}
