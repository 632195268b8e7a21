/*
 * Starts a Spring Boot client of the search library that imports the search service connector and
 * the index handler setup, turns on the index queue, and supplies two beans of its own: the Kafka
 * producer the queue sends with and the search config provider. [ExampleDataLoader] is picked up
 * by component scan.
 */
package de.braretix.search.example

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import de.braretix.search.shared.SearchConfigProvider
import de.braretix.search.shared.config.EnabledSolrIndexQueue
import de.braretix.search.shared.config.SearchServiceInternalConnectorImporter
import de.braretix.search.shared.config.SolrIndexHandlerImporter
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import java.util.Properties

/**
 * A client service of the search library: its [ExampleDataLoader] answers the index instructions
 * for the wiki app, and the library sends the loaded documents to the search service.
 */
@SpringBootApplication
@Import(SearchServiceInternalConnectorImporter::class, SolrIndexHandlerImporter::class)
@EnabledSolrIndexQueue
class ExampleApplication {
    /** The producer the index queue sends with. */
    @Bean(destroyMethod = "close")
    fun solrIndexQueueProducer(@Value("\${spring.kafka.bootstrap-servers}") bootstrapServers: String): KafkaCleaningProducer<String, String> {
        // Only the bootstrap servers are set, and the same properties object also reaches the
        // consumer the wrapper builds.
        val properties = Properties().apply { put("bootstrap.servers", bootstrapServers) }
        // Keys and values are both serialized as strings. The lambda hands `it` and the same
        // properties to createStringConsumer, and Spring calls close on the wrapper at shutdown
        // because of destroyMethod.
        return KafkaCleaningProducerImpl(KafkaProducer(properties, StringSerializer(), StringSerializer())) {
            KafkaCleaningProducerImpl.createStringConsumer(it, properties)
        }
    }

    /**
     * The flag defaults to false when just.common.nextSearchEnabled is not set.
     */
    @Bean
    fun searchConfigProvider(@Value("\${just.common.nextSearchEnabled:false}") enabled: Boolean) =
        object : SearchConfigProvider {
            // The value is read once, when the bean is created.
            override val nextSearchEnabled = enabled
        }
}

fun main(args: Array<String>) {
    // The loop test starts this same class with a property override for the service base URL.
    SpringApplication.run(ExampleApplication::class.java, *args)
}
