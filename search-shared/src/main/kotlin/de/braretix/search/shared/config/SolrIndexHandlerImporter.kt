/*
 * Spring registers both returned names as configuration classes when an @Import names this
 * selector, so enabling the Solr index handler this way also brings in the Kafka setup.
 */
package de.braretix.search.shared.config

import de.braretix.search.shared.kafka.KafkaConfiguration
import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

/**
 * Imports [SolrIndexHandlerConfiguration] together with [KafkaConfiguration].
 */
class SolrIndexHandlerImporter : ImportSelector {
    override fun selectImports(importingClassMetadata: AnnotationMetadata) =
        arrayOf(
            KafkaConfiguration::class.java.name,
            SolrIndexHandlerConfiguration::class.java.name,
        )
}
