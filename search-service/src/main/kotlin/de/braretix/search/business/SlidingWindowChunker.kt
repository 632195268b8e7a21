/*
 * Splits text into overlapping fixed-size windows and joins such windows back into the text.
 * Windows start every chunkSize minus overlap characters, and stitchWindow drops each later
 * window's first overlap characters.
 */
package de.braretix.search.business

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Production [Chunker] backed by the `just.embedding.chunker.*`
 * configuration.
 */
@Component
class SlidingWindowChunker(
    @Value("\${just.embedding.chunker.chunk-size}") val chunkSize: Int,
    @Value("\${just.embedding.chunker.overlap}") val overlap: Int,
) : Chunker {
    override fun chunk(text: String): Sequence<String> =
        sequence {
            if (text.isEmpty()) return@sequence
            // The sequence is lazy, so this check throws only once iteration starts, and empty
            // text skips it.
            require(chunkSize > 0 && overlap in 0..<chunkSize)
            val step = chunkSize - overlap
            var start = 0
            while (start < text.length) {
                val end = minOf(text.length, start + chunkSize)
                yield(text.substring(start, end))
                // Stopping here keeps a window that already reaches the end from being followed by
                // one made only of overlap. With chunkSize 5 and overlap 2, nine characters give
                // windows at 0, 3 and 6.
                if (end == text.length) break
                start += step
            }
        }

    /**
     * Reverse of [chunk]: drops the `overlap` leading characters from
     * each follow-up chunk and concatenates the results.
     */
    override fun stitchWindow(chunksInOrder: List<String>): String {
        if (chunksInOrder.isEmpty()) return ""
        require(chunkSize > 0 && overlap in 0..<chunkSize)
        if (chunksInOrder.size == 1) return chunksInOrder.first()
        if (overlap == 0) return chunksInOrder.joinToString("")
        val sb = StringBuilder(chunksInOrder.first())
        for (i in 1 until chunksInOrder.size) {
            // Continuing the example, abcde, defgh and ghi stitch to abcde, gh and i.
            sb.append(chunksInOrder[i].drop(overlap))
        }
        return sb.toString()
    }
}
