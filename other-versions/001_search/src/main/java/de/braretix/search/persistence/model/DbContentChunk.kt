package de.braretix.search.persistence.model

import de.braretix.search.persistence.FloatArrayVectorConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.ColumnTransformer
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * Entity representing an embedded content chunk.
 *
 * [embedding] is the raw vector representation. It is mapped with
 * [`org.hibernate.annotations.ColumnTransformer`] so the bound parameter is cast to the
 * `vector` type on the write path, and with [FloatArrayVectorConverter] so reads return a
 * plain `FloatArray`. A null [embedding] means the chunk has not been embedded yet.
 */
@Entity
@Table(name = "content_chunk")
@EntityListeners(AuditingEntityListener::class)
class DbContentChunk(
    @Id
    var id: UUID,
    var documentId: String,
    var chunkIndex: Int,
    var content: String,
    var contentMd5: String,
    @Convert(converter = FloatArrayVectorConverter::class)
    @ColumnTransformer(write = "?::vector")
    var embedding: FloatArray? = null,

    @Column(nullable = false, updatable = false)
    @CreatedDate
    var createdAt: Instant,
    @Column(nullable = false)
    @LastModifiedDate
    var updatedAt: Instant,
)
