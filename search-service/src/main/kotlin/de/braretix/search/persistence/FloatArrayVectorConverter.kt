/*
 * Converts float arrays to and from pgvector's text form through PGvector, passing null through
 * unchanged in both directions.
 */
package de.braretix.search.persistence

import com.pgvector.PGvector
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/**
 * Not applied automatically; only attributes that name this converter use it.
 */
@Converter(autoApply = false)
class FloatArrayVectorConverter : AttributeConverter<FloatArray?, String?> {

    override fun convertToDatabaseColumn(attribute: FloatArray?): String? {
        return attribute?.let { PGvector(it).toString() }
    }

    override fun convertToEntityAttribute(dbData: String?): FloatArray? {
        return dbData?.let { PGvector(it).toArray() }
    }
}
