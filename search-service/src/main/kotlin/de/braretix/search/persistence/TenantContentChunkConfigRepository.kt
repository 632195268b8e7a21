/*
 * Stores per-tenant content-chunk settings keyed by tenant UUID; the custom query returns the ids
 * of tenants whose aiAppEnabled flag is true, as a set.
 */
package de.braretix.search.persistence

import de.braretix.search.persistence.model.DbTenantContentChunkConfig
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import java.util.UUID

interface TenantContentChunkConfigRepository : JpaRepository<DbTenantContentChunkConfig, UUID> {
    @Query("SELECT c.tenantId FROM DbTenantContentChunkConfig c WHERE c.aiAppEnabled = true")
    fun findTenantIdsWithContentChunksEnabled(): Set<UUID>
}
