/*
 * Exposes the nextSearchEnabled flag, bound from just.common.nextSearchEnabled and false when that
 * property is unset.
 */
package de.braretix.search.business

import de.braretix.search.shared.SearchConfigProvider
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * Refresh scope lets a context refresh rebind the flag to a changed property value.
 */
@RefreshScope
@Service("searchConfigProvider")
class SuperopertyConnector(
    @Value("\${just.common.nextSearchEnabled:false}")
    override val nextSearchEnabled: Boolean
) : SearchConfigProvider
