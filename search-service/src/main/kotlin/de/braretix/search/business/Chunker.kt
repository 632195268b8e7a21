package de.braretix.search.business

/**
 * Abstraction for splitting a long text into embeddable chunks.
 *
 * ## Overview
 * A [Chunker] takes raw text and produces a sequence of smaller textual pieces ("chunks")
 * that can be embedded and indexed independently (e.g., for semantic search).
 *
 * ## Architectural Role
 * This interface’s single responsibility is *text segmentation*.
 * It should not know anything about embeddings, identifiers, or database representation
 * (other than implementation-specific storage such as byte offsets it may persist).
 * By keeping it limited to text operations, the rest of the pipeline can remain agnostic
 * of the underlying chunking algorithm.
 *
 * ## Implementation Contract
 * Implementations MUST:
 * - Be deterministic for the same input text and configuration.
 * - Return chunks in the **original textual order** (ascending offsets).
 * - Ensure returned chunks are **non-empty** (after trimming) and represent
 *   valid contiguous substrings of the original input.
 * - Never throw an exception for unicode or malformed text inputs.
 *
 * Implementations MAY:
 * - Apply character- or token-based heuristics, overlap, or limits.
 * - Stream sequences lazily (as the contract uses [Sequence]).
 * - Optionally implement [stitchWindow] to merge overlapping adjacent chunks, if relevant.
 *
 * ## Event Semantics
 * No side effects or event publication occur here. The interface is purely functional and passive.
 *
 * ## Persistence Notes
 * While this interface does not know about persistence, a typical implementation may
 * store metadata such as byte offsets relative to the original text buffer. Those values
 * are not part of this contract but are useful for reconstructing context windows during retrieval.
 */
interface Chunker {
    /**
     * Returns a lazy sequence in ascending textual order; each element must be a non-empty
     * contiguous substring of the input, and the same text and configuration must always yield the
     * same chunks.
     */
    fun chunk(text: String): Sequence<String>

    /**
     * Optionally merge a sequence of **adjacent** chunks back into a single, contiguous window.
     *
     * Useful for flattening overlapping or neighbor chunks before embedding or display.
     *
     * @param chunksInOrder Chunks in ascending textual order (adjacent by position)
     * @return A merged string representing a single context window
     */
    fun stitchWindow(chunksInOrder: List<String>): String
}
