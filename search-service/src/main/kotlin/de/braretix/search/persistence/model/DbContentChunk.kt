package de.braretix.search.persistence.model

import de.braretix.search.persistence.FloatArrayVectorConverter
import de.braretix.search.shared.model.SearchType
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.ColumnTransformer
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * Represents a content chunk stored in the database with its vector embedding.
 * Each chunk belongs to a document (identified by documentId) and contains a portion of the document's content
 * along with its embedding vector.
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

    @Enumerated(EnumType.STRING)
    var type: SearchType? = null,

    @Column(updatable = false, nullable = false)
    @CreatedDate
    var createdAt: Instant,

    @Column(nullable = false)
    @LastModifiedDate
    var updatedAt: Instant,
)
