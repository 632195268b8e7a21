/*
 * Spring import selector that registers KafkaConfiguration and SolrIndexHandlerConfiguration
 * together on the class that imports it.
 */
package de.braretix.search.shared.config

import de.braretix.search.shared.kafka.KafkaConfiguration
import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

class SolrIndexHandlerImporter : ImportSelector {
    override fun selectImports(importingClassMetadata: AnnotationMetadata): Array<String> = arrayOf(
        KafkaConfiguration::class.java.name,
        SolrIndexHandlerConfiguration::class.java.name
    )
}
