package de.braretix.search.business

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Strongly-typed configuration for the embedding & ONNX inference stack.
 *
 * ## Binding
 * Automatically bound via:
 *   @ConfigurationPropertiesScan
 *
 * Example properties:
 *
 *   just.embedding.model.path=/models/e5/model.onnx
 *   just.embedding.model.max-seq-len=512
 *   just.embedding.model.batch-size=32
 *
 * ## Structure
 * - model: Core encoder configuration (paths, token/batch limits).
 * - e5: Text prefixes required by E5 embedding models.
 * - onnx: ONNX Runtime session tuning parameters.
 */
@ConfigurationProperties(prefix = "just.embedding")
class EmbeddingConfig {

    /**
     * Base model configuration.
     */
    var model: Model = Model()

    /**
     * E5-specific prefix configuration.
     *
     * E5 models require that:
     * - Queries are encoded with the `query: ` prefix
     * - Documents/passages are encoded with the `passage: ` prefix
     */
    var e5: E5 = E5()

    /**
     * ONNX Runtime session tuning options.
     */
    var onnx: Onnx = Onnx()

    /**
     * Core model configuration.
     *
     * @property path
     *   Filesystem path to the `.onnx` file (e.g., `/models/e5/model.onnx`).
     *
     * @property maxSeqLen
     *   Maximum tokens per text after tokenization.
     *   Longer texts are truncated to this length.
     *
     * @property batchSize
     *   Maximum number of texts per ONNX inference batch.
     */
    class Model {
        // Empty by default, so the model path must be set; the embedding service fails at startup
        // when no model file exists at this path, and tokenizer.json is looked up in the same
        // directory.
        var path: String = ""
        // Caps the token count per text; longer texts are cut to this many tokens before
        // inference, and within a batch the padded width is the longest encoding capped by this
        // value.
        var maxSeqLen: Int = 512
        // Number of texts sent to the model per run; for example 70 texts with the default of 32
        // run as batches of 32, 32 and 6.
        var batchSize: Int = 32
    }

    /**
     * E5-style required text prefixes.
     *
     * These prefixes are *mandatory* for correct contrastive
     * embedding behavior in E5 models.
     *
     * @property queryPrefix
     *   Prefix for query-side encoding.
     *
     * @property passagePrefix
     *   Prefix for document-side encoding.
     */
    class E5 {
        /**
         * Prepended verbatim to each query before tokenizing, so the trailing space keeps the
         * prefix apart from the text.
         */
        var queryPrefix: String = "query: "
        var passagePrefix: String = "passage: "
    }

    /**
     * ONNX Runtime session execution tuning.
     *
     * @property intraOpThreads
     *   Number of CPU threads used *inside* individual ONNX ops.
     *
     * @property interOpThreads
     *   Number of CPU worker threads executing *independent* ONNX graph nodes in parallel.
     *
     * @property enableProfiling
     *   Whether ONNX Runtime profiling is requested.
     *
     * @property optimizationLevel
     *   ONNX Runtime graph optimization level.
     */
    class Onnx {
        /**
         * Passed into the ONNX session options when the session is created.
         */
        var intraOpThreads: Int = 3
        var interOpThreads: Int = 1
        var enableProfiling: Boolean = false
        /**
         * The embedding service always applies the ALL_OPT level and does not read this value.
         */
        var optimizationLevel: Int = 99
    }
}
