/*
 * Registers the index queue as a bean built from two beans the host must supply: a Kafka string
 * producer and the search config.
 */
package de.braretix.search.shared.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.SearchConfigProvider
import de.braretix.search.shared.SolrIndexQueue
import org.springframework.context.annotation.Bean

/**
 * The queue over the host's string producer and [SearchConfigProvider].
 */
open class SolrIndexQueueConfiguration {
    /**
     * No condition guards this bean, so a missing producer or config bean fails context startup.
     */
    @Bean
    open fun solrIndexQueue(
        kafkaProducer: KafkaCleaningProducer<String, String>,
        searchConfig: SearchConfigProvider,
    ) = SolrIndexQueue(kafkaProducer, searchConfig)
}
