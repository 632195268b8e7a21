package de.braretix.search.shared.config

import de.braretix.search.shared.KafkaSolrIndexListener
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.SolrIndexDataLoader
import de.braretix.search.shared.SolrIndexHandler
import org.springframework.context.annotation.Bean
import org.springframework.kafka.annotation.EnableKafka

/**
 * Listens on the index queue and hands the instructions to a [SolrIndexHandler] over the host's
 * [SolrIndexDataLoader]. Imported through [SolrIndexHandlerImporter].
 */
@EnableKafka
open class SolrIndexHandlerConfiguration {
    /**
     * Needs a SolrIndexDataLoader bean from the host application. Without one, this bean cannot be
     * created and the context does not start.
     */
    @Bean
    open fun solrIndexHandler(
        solrIndexDataLoader: SolrIndexDataLoader,
        searchServiceInternalConnector: SearchServiceInternalConnector,
    ) = SolrIndexHandler(solrIndexDataLoader, searchServiceInternalConnector)

    /**
     * The listener gets only the handler, so every load and every search service call goes through
     * this one handler bean.
     */
    @Bean
    open fun kafkaSolrIndexListener(solrIndexHandler: SolrIndexHandler) = KafkaSolrIndexListener(solrIndexHandler)
}
