/*
 * Boots the search service as a Spring Boot application and turns on JPA auditing and
 * repositories, scheduled and async methods, the permission request connector and scanning for
 * configuration properties such as the embedding settings.
 */
@file:JvmName("SearchServiceApplicationKt")

package de.braretix.search

import de.braretix.permission.client.rest.EnablePermissionRequestConnector
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration
import org.springframework.data.jpa.repository.config.EnableJpaAuditing
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication(
    // disables spring boot's generated default user
    exclude = [UserDetailsServiceAutoConfiguration::class],
)
@EnableJpaAuditing
@EnableJpaRepositories
@EnableScheduling
@EnableAsync
@EnablePermissionRequestConnector
@ConfigurationPropertiesScan
class SearchServiceApplication

fun main(args: Array<String>) {
    // Starts the Spring context from this class and passes the command-line arguments through, so
    // they can override properties.
    SpringApplication.run(SearchServiceApplication::class.java, *args)
}
