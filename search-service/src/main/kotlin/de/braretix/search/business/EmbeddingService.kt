/*
 * Turns text into L2-normalised embedding vectors using a local ONNX model and the tokenizer.json
 * stored in the same directory. Construction forces offline mode, loads the tokenizer, opens the
 * ONNX session and reads the vector width from the model's first output, so a missing file stops
 * the bean from being created. The public embed methods prepend the configured query or passage
 * prefix and pass everything to embedMany. That method splits the texts into batches, builds
 * padded id, mask and optional segment tensors for each batch, runs the model and pools each
 * text's token vectors into one vector. The session and tokenizer are shared by all calls and are
 * closed on shutdown.
 */
package de.braretix.search.business

import ai.djl.huggingface.tokenizers.Encoding
import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import jakarta.annotation.PreDestroy
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.math.min
import kotlin.math.sqrt

@Service
class EmbeddingService(
    private val config: EmbeddingConfig,
) {
    private val session: OrtSession
    private val tokenizer: HuggingFaceTokenizer
    /**
     * Width of every returned vector, read once from the model's first output and used to size the
     * pooled arrays.
     */
    private val embeddingLength: Int

    /**
     * Order matters: the offline properties are set before the tokenizer is created, and the
     * embedding length can only be read once the session exists. A missing model or tokenizer file
     * throws here.
     */
    init {
        enforceOfflineMode()

        this.tokenizer = loadTokenizerBesideModel(config.model.path)

        this.session = createOrtSession(
            modelPath = config.model.path,
            intraThreads = config.onnx.intraOpThreads,
            interThreads = config.onnx.interOpThreads,
        )

        this.embeddingLength = detectEmbeddingLength(session)

        LOG.info(
            "EmbeddingService ready: model='{}', embeddingLength={}, maxTokensPerText={}, batchSize={}, threads(intra/inter)={}/{}",
            config.model.path,
            embeddingLength,
            config.model.maxSeqLen,
            config.model.batchSize,
            config.onnx.intraOpThreads,
            config.onnx.interOpThreads,
        )
    }

    /**
     * A one-element batch always yields exactly one vector, so first() cannot fail.
     */
    fun embedQuery(text: String): FloatArray =
        embedMany(arrayOf(config.e5.queryPrefix + text)).first()

    fun embedPassage(text: String): FloatArray =
        embedMany(arrayOf(config.e5.passagePrefix + text)).first()

    /**
     * Vectors come back in the same order as the input texts. An empty list returns an empty list
     * without running the model.
     */
    fun embedBatchPassages(texts: List<String>): List<FloatArray> =
        embedMany(texts.map { config.e5.passagePrefix + it }.toTypedArray())

    private fun embedMany(prefixedTexts: Array<String>): List<FloatArray> {
        if (prefixedTexts.isEmpty()) return emptyList()

        val resultEmbeddings = ArrayList<FloatArray>(prefixedTexts.size)
        val maxTokensPerText = config.model.maxSeqLen

        var startIndex = 0
        while (startIndex < prefixedTexts.size) {
            // With batchSize 32 and 70 texts, the loop runs the ranges 0–32, 32–64 and 64–70.
            val endIndex = min(startIndex + config.model.batchSize, prefixedTexts.size)

            val batchTexts: Array<String> = prefixedTexts.copyOfRange(startIndex, endIndex)
            val encodings: Array<Encoding> = tokenizer.batchEncode(batchTexts)

            val batchSize = encodings.size
            val longestInBatch = encodings.maxOf { it.ids.size }
            // Tensors are sized to the longest text in this batch, capped at maxSeqLen. With
            // maxSeqLen 512, a longest text of 40 tokens gives 40 columns, and one of 700 tokens
            // gives 512, with the extra tokens dropped.
            val effectiveTokens = longestInBatch.coerceAtMost(maxTokensPerText)

            val tokenIdsTensor = buildTokenIdsTensor(encodings, batchSize, effectiveTokens)
            val nonPaddingMaskTensor = buildNonPaddingMaskTensor(encodings, batchSize, effectiveTokens)
            // The segment-id tensor is built only when the model declares a token_type_ids input.
            // The map keys must match the model's input names.
            val optionalSegmentIdsTensor = buildOptionalSegmentIdsTensorIfRequired(batchSize, effectiveTokens)

            val inputs = HashMap<String, OnnxTensor>(3)
            inputs["input_ids"] = tokenIdsTensor
            inputs["attention_mask"] = nonPaddingMaskTensor
            optionalSegmentIdsTensor?.let { inputs["token_type_ids"] = it }

            val batchEmbeddings = runModelAndPoolVectors(
                session = session,
                inputs = inputs,
                encodings = encodings,
                effectiveTokens = effectiveTokens,
                embeddingLength = embeddingLength,
            )
            resultEmbeddings.addAll(batchEmbeddings)

            // These tensors hold native memory, so each batch's inputs are closed once the model
            // has run.
            tokenIdsTensor.close()
            nonPaddingMaskTensor.close()
            optionalSegmentIdsTensor?.close()

            startIndex = endIndex
        }

        return resultEmbeddings
    }

    private fun createOrtSession(
        modelPath: String,
        intraThreads: Int,
        interThreads: Int,
    ): OrtSession {
        val modelFile = File(modelPath)
        require(modelFile.exists()) { "Model file not found: $modelPath" }

        val sessionOptions = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(intraThreads)
            setInterOpNumThreads(interThreads)
            // Graph optimisation is fixed to ALL_OPT here, while the thread counts come from
            // configuration.
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }

        return env.createSession(modelFile.absolutePath, sessionOptions)
    }

    private fun loadTokenizerBesideModel(modelPath: String): HuggingFaceTokenizer {
        val tokenizerDirectory = File(modelPath).parentFile
        // tokenizer.json must sit in the same directory as the model file.
        val tokenizerJson = tokenizerDirectory.resolve("tokenizer.json")
        require(Files.exists(tokenizerJson.toPath())) {
            "tokenizer.json not found: $tokenizerJson (Current Path is: " + Paths.get("").toAbsolutePath()
        }
        return HuggingFaceTokenizer.newInstance(tokenizerJson.toPath())
    }

    private fun detectEmbeddingLength(session: OrtSession): Int {
        // Only the first output is inspected; runModelAndPoolVectors also reads output 0, as
        // [batch][dim] or [batch][tokens][dim].
        val outputInfo = session.outputInfo.values.first().info
        val info = outputInfo as? TensorInfo
            ?: error("Session output info is not a TensorInfo: " + outputInfo::class.qualifiedName)
        // The vector width is the last dimension: an output shape of [batch, 384] or [batch,
        // tokens, 384] gives 384, and any other rank fails.
        return when (info.shape.size) {
            2 -> info.shape[1].toInt()
            3 -> info.shape[2].toInt()
            else -> error("Unexpected output shape: ${info.shape.toList()}")
        }
    }

    private fun buildTokenIdsTensor(
        encodings: Array<Encoding>,
        batchSize: Int,
        effectiveTokens: Int,
    ): OnnxTensor {
        // Each cell holds one long, stored row by row in [batch, tokens] order. For example, 32
        // texts × 512 tokens need 32 × 512 × 8 = 131072 bytes.
        val buffer = ByteBuffer
            .allocateDirect(batchSize * effectiveTokens * Long.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asLongBuffer()

        for (row in 0 until batchSize) {
            val tokenIds = encodings[row].ids
            // Ids past effectiveTokens are cut off, and shorter rows are filled with 0 up to the
            // column count.
            val copyLength = min(tokenIds.size, effectiveTokens)

            var col = 0
            while (col < copyLength) {
                buffer.put(tokenIds[col])
                col++
            }
            while (col < effectiveTokens) {
                buffer.put(0L)
                col++
            }
        }
        // The writes leave the position at the end, so rewinding lets the tensor read the buffer
        // from its start.
        buffer.rewind()
        return OnnxTensor.createTensor(env, buffer, longArrayOf(batchSize.toLong(), effectiveTokens.toLong()))
    }

    private fun buildNonPaddingMaskTensor(
        encodings: Array<Encoding>,
        batchSize: Int,
        effectiveTokens: Int,
    ): OnnxTensor {
        val buffer = ByteBuffer
            .allocateDirect(batchSize * effectiveTokens * Long.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asLongBuffer()

        for (row in 0 until batchSize) {
            val mask = encodings[row].attentionMask
            val copyLength = min(mask.size, effectiveTokens)

            var col = 0
            while (col < copyLength) {
                buffer.put(mask[col]) // 1 for real tokens, 0 for <pad>
                col++
            }
            // Padding columns get mask 0, so pooling skips them.
            while (col < effectiveTokens) {
                buffer.put(0L)
                col++
            }
        }
        buffer.rewind()
        return OnnxTensor.createTensor(env, buffer, longArrayOf(batchSize.toLong(), effectiveTokens.toLong()))
    }

    private fun buildOptionalSegmentIdsTensorIfRequired(
        batchSize: Int,
        effectiveTokens: Int,
    ): OnnxTensor? {
        if (!session.inputNames.contains("token_type_ids")) return null

        val buffer = ByteBuffer
            .allocateDirect(batchSize * effectiveTokens * Long.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asLongBuffer()

        repeat(batchSize * effectiveTokens) { buffer.put(0L) } // single-segment (all zeros)
        buffer.rewind()
        return OnnxTensor.createTensor(env, buffer, longArrayOf(batchSize.toLong(), effectiveTokens.toLong()))
    }

    private fun runModelAndPoolVectors(
        session: OrtSession,
        inputs: Map<String, OnnxTensor>,
        encodings: Array<Encoding>,
        effectiveTokens: Int,
        embeddingLength: Int,
    ): List<FloatArray> {
        // The outputs are closed by use when the block ends, including on the early return.
        session.run(inputs).use { outputs ->
            val tensor = outputs[0] as OnnxTensor
            // A model that emits a pooled 2-D output [batch][dim] needs no pooling, only the
            // normalisation.
            if (tensor.info.shape.size == 2) {
                return (tensor.value as Array<FloatArray>).map { it.also(::l2NormalizeInPlace) }
            }
            // Otherwise output 0 is treated as per-token vectors, and each text's rows are
            // averaged using its own attention mask.
            val tokenVectorsPerText = tensor.value as Array<Array<FloatArray>> // [batch][tokens][dim]

            val batchResults = ArrayList<FloatArray>(tokenVectorsPerText.size)
            for (i in tokenVectorsPerText.indices) {
                val pooled = meanPoolOverRealTokens(
                    tokenVectorsForText = tokenVectorsPerText[i],
                    mask = encodings[i].attentionMask,
                    maxConsideredTokens = effectiveTokens,
                    embeddingLength = embeddingLength,
                )
                l2NormalizeInPlace(pooled)
                batchResults.add(pooled)
            }
            return batchResults
        }
    }

    private fun meanPoolOverRealTokens(
        tokenVectorsForText: Array<FloatArray>,
        mask: LongArray,
        maxConsideredTokens: Int,
        embeddingLength: Int,
    ): FloatArray {
        val pooled = FloatArray(embeddingLength)
        var realTokenCount = 0

        // Only the first effectiveTokens positions are read. The mask keeps its full tokenizer
        // length, hence the bounds check on it below.
        val tokenCount = min(tokenVectorsForText.size, maxConsideredTokens)
        var t = 0
        while (t < tokenCount) {
            // Only positions with mask 1 add to the sum and the count.
            if (t < mask.size && mask[t] == 1L) {
                val tokenVec = tokenVectorsForText[t]
                var d = 0
                while (d < embeddingLength) {
                    pooled[d] += tokenVec[d]
                    d++
                }
                realTokenCount++
            }
            t++
        }

        // If no position counted, dividing by 1 returns the zero vector instead of NaN. With three
        // real tokens of 1, 2 and 3 in one dimension, the result there is 2.
        val denom = if (realTokenCount > 0) realTokenCount.toFloat() else 1f
        var d = 0
        while (d < embeddingLength) {
            pooled[d] /= denom
            d++
        }
        return pooled
    }

    /**
     * Squares are summed as Double. For example, [3, 4] has norm 5 and becomes [0.6, 0.8], and an
     * all-zero vector is left unchanged.
     */
    private fun l2NormalizeInPlace(vector: FloatArray) {
        var sumSquares = 0.0
        for (v in vector) sumSquares += (v * v).toDouble()
        val norm = sqrt(sumSquares).toFloat()
        val denom = if (norm > 0f) norm else 1f
        for (i in vector.indices) vector[i] /= denom
    }

    private fun enforceOfflineMode() {
        // These are JVM system properties, so they apply to the whole process, not only to this
        // service.
        System.setProperty("ai.djl.offline", "true")
        System.setProperty("HF_HUB_OFFLINE", "1")
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(EmbeddingService::class.java)
        /**
         * One OrtEnvironment is shared by every instance, and the session and all tensors are
         * created against it.
         */
        private val env: OrtEnvironment = OrtEnvironment.getEnvironment("e5-embeddings")
    }

    @PreDestroy
    fun shutdown() {
        try {
            // The session and the tokenizer's native handle are closed on shutdown, and any failure
            // while closing is ignored so it cannot interrupt container teardown.
            session.close()
            tokenizer.close()
        } catch (e: Exception) {
        }
    }
}
