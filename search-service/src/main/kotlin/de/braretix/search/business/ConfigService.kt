/*
 * Builds a fresh Config on each getConfig call by asking the superoperty connector whether the
 * news archive is enabled.
 */
package de.braretix.search.business

import de.braretix.search.connector.superoperty.SuperopertyConnector
import org.springframework.stereotype.Service

@Service
class ConfigService(private val superopertyConnector: SuperopertyConnector) {

    fun getConfig() = Config(
        isArchiveEnabled = superopertyConnector.isNewsArchiveEnabled(),
    )
}
