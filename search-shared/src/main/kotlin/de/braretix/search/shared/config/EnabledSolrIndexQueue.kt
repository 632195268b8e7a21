package de.braretix.search.shared.config

import org.springframework.context.annotation.Import

/**
 * Switches on the [de.braretix.search.shared.SolrIndexQueue] for the annotated application.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(SolrIndexQueueConfigurationImporter::class)
annotation class EnabledSolrIndexQueue
