/*
 * Exposes the just.news.archiveEnabled setting, false when unset; refresh scope lets the bean be
 * rebuilt so a refreshed value is read.
 */
package de.braretix.search.connector.superoperty

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

@Service
@RefreshScope
class SuperopertyConnector(
    @Value("\${just.news.archiveEnabled:false}") private val isNewsArchiveEnabled: Boolean,
) {
    fun isNewsArchiveEnabled(): Boolean =
        isNewsArchiveEnabled
}
