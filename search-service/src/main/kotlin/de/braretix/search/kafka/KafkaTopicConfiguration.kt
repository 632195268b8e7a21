/*
 * Declares the Solr index queue topic with five partitions, replication factor 1 and seven-day
 * retention settings under the delete cleanup policy.
 */
package de.braretix.search.kafka

import org.apache.kafka.clients.admin.NewTopic
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Active unless just.kafka.enabled is set to a value other than true.
 */
@Configuration
@ConditionalOnProperty(value = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class KafkaTopicConfiguration {

    @Bean
    fun solrIndexQueueTopic(): NewTopic = topicFactory("just.search-service.solr.index.queue", 5)

    /**
     * Seven days times 86,400,000 ms per day gives 604800000.
     */
    private val sevenDaysInMs = "604800000"
    private val defaultConfig: Map<String, String> = mapOf(
        "delete.retention.ms" to sevenDaysInMs,
        "segment.ms" to sevenDaysInMs,
        "cleanup.policy" to "delete"
    )

    private fun topicFactory(topicName: String, partitions: Int): NewTopic =
        NewTopic(topicName, partitions, 1).configs(defaultConfig)
}
