/*
 * Declares the search service's Spring Boot application class, with Boot's default user-details
 * auto-configuration excluded from startup.
 */
package de.braretix.search

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration

@SpringBootApplication(exclude = [UserDetailsServiceAutoConfiguration::class])
class SearchServiceApplication
