/*
 * Turns on the Solr index queue annotation for this service's Spring configuration.
 */
package de.braretix.search.config

import de.braretix.search.shared.config.EnabledSolrIndexQueue
import org.springframework.context.annotation.Configuration

@EnabledSolrIndexQueue
@Configuration
class SearchQueueConfiguration
