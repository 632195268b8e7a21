/*
 * Stores one row per tenant in tenant_content_chunk_config with a flag for whether the AI app is
 * enabled, and contentChunksEnabled is derived from that flag. Both timestamps default to the
 * current instant when the object is built, and the auditing listener maintains them afterwards.
 */
package de.braretix.search.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * Per-tenant configuration for content chunk processing.
 *
 * Content chunk processing is enabled when `aiAppEnabled` is set.
 */
@Entity
@Table(name = "tenant_content_chunk_config")
@EntityListeners(AuditingEntityListener::class)
class DbTenantContentChunkConfig(
    @Id
    var tenantId: UUID,

    var aiAppEnabled: Boolean,

    @Column(updatable = false, nullable = false)
    @CreatedDate
    var createdAt: Instant = Instant.now(),

    @Column(nullable = false)
    @LastModifiedDate
    var updatedAt: Instant = Instant.now(),
) {
    /**
     * Computed on each read with no backing field, so it always equals aiAppEnabled and changes
     * only when that column is set.
     */
    val contentChunksEnabled: Boolean get() = aiAppEnabled
}
