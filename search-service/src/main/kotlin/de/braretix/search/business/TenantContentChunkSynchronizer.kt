/*
 * Reconciles tenant content chunks on a background executor: a caller queues a tenant id, and the
 * worker reads the tenant's stored enabled flag, then either recomputes missing embeddings through
 * the search index service or deletes existing chunks. The default executor is one daemon thread,
 * so queued tenants run one at a time in submission order and do not keep the JVM alive.
 */
package de.braretix.search.business

import de.braretix.search.persistence.TenantContentChunkConfigRepository
import de.braretix.search.persistence.model.DbTenantContentChunkConfig
import de.braretix.search.shared.model.TenantId
import jakarta.annotation.PreDestroy
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Reconciles a tenant's content chunks with its enabled flag asynchronously.
 */
@Service
open class TenantContentChunkSynchronizer(
    private val configRepository: TenantContentChunkConfigRepository,
    private val contentChunkService: ContentChunkService,
    private val searchIndexService: SearchIndexService,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tenant-content-chunk-synchronizer").apply { isDaemon = true }
    },
) {

    open fun synchronizeTenantContentChunksAsync(tenantId: UUID) {
        executor.execute {
            // Failures are logged and swallowed so that one tenant's error neither reaches the
            // caller nor stops later queued tasks.
            try {
                synchronizeTenantContentChunks(tenantId)
            } catch (e: Exception) {
                LOG.error("Synchronizing the content chunks of tenant {} failed.", tenantId, e)
            }
        }
    }

    @PreDestroy
    fun shutdown() {
        executor.shutdown()
    }

    private fun synchronizeTenantContentChunks(tenantId: UUID) {
        // A tenant without a stored config counts as disabled.
        val enabled = configRepository.findById(tenantId)
            .map(DbTenantContentChunkConfig::contentChunksEnabled)
            .orElse(false)

        if (enabled) {
            LOG.info("Content chunks are enabled for tenant {}, computing the missing ones.", tenantId)
            // join blocks this worker until reindexing completes, so the next queued tenant waits
            // for it.
            searchIndexService.reindexEmbeddingsOfTenant(TenantId(tenantId)).join()
        } else if (contentChunkService.hasContentChunks(tenantId)) {
            val removed = contentChunkService.deleteContentChunksOfTenant(tenantId)
            LOG.info("Content chunks are not enabled for tenant {}, removed {} chunks.", tenantId, removed)
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(TenantContentChunkSynchronizer::class.java)
    }
}
