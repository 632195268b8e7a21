/*
 * When an @Import names this selector, Spring loads both returned classes as configuration, so the
 * Solr index queue setup always arrives with the Kafka configuration it is paired with.
 */
package de.braretix.search.shared.config

import de.braretix.search.shared.kafka.KafkaConfiguration
import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

/**
 * Imports [SolrIndexQueueConfiguration] together with [KafkaConfiguration].
 */
class SolrIndexQueueConfigurationImporter : ImportSelector {
    override fun selectImports(importingClassMetadata: AnnotationMetadata) =
        arrayOf(
            KafkaConfiguration::class.java.name,
            SolrIndexQueueConfiguration::class.java.name,
        )
}
