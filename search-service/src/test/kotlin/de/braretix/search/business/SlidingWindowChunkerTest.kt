/*
 * Checks that the chunker's windows overlap as configured and that stitchWindow joins them back
 * into the original text.
 */
package de.braretix.search.business

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SlidingWindowChunkerTest {
    private val chunker = SlidingWindowChunker(chunkSize = 10, overlap = 3)

    @Test
    fun `chunks overlap by the configured amount and stitch back to the text`() {
        val text = "abcdefghijklmnopqrstuvwxyz"
        val chunks = chunker.chunk(text).toList()

        // The step is 10 − 3 = 7, so windows start at 0, 7, 14 and 21. The last window, "vwxyz",
        // ends where the text ends.
        assertEquals(listOf("abcdefghij", "hijklmnopq", "opqrstuvwx", "vwxyz"), chunks)
        assertEquals(text, chunker.stitchWindow(chunks))
        // Stitching windows 1 and 2 drops the three overlapping characters "opq" from the second:
        // "hijklmnopq" + "rstuvwx".
        assertEquals("hijklmnopqrstuvwx", chunker.stitchWindow(chunks.subList(1, 3)))
    }

    @Test
    fun `empty text gives no chunk and a short one a single chunk`() {
        assertEquals(emptyList<String>(), chunker.chunk("").toList())
        assertEquals(listOf("short"), chunker.chunk("short").toList())
    }
}
