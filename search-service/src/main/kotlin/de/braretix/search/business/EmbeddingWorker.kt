package de.braretix.search.business

import de.braretix.search.persistence.ContentChunkRepository
import de.braretix.search.util.TransactionUtils
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component
import kotlin.time.TimeSource

/**
 * Worker that embeds pending content chunk rows.
 *
 * Nothing enqueues anything to this worker — it polls the
 * [de.braretix.search.persistence.ContentChunkRepository.lockNextBatch] path on a fixed delay
 * and works whatever is pending. Each batch is embedded and written in its own transaction.
 *
 * See [EmbeddingWorkerConfig] for the tunables.
 */
@Component
class EmbeddingWorker(
    private val contentChunkRepository: ContentChunkRepository,
    private val embeddingService: EmbeddingService,
    private val embeddingWorkerConfig: EmbeddingWorkerConfig,
    private val transactionUtils: TransactionUtils,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(EmbeddingWorker::class.java)
    }

    @Scheduled(fixedDelayString = "\${just.embedding.worker.fixed-delay-ms:10000}")
    fun run() {
        if (!embeddingWorkerConfig.enabled) return
        var batches = 0
        var total = 0
        val mark = TimeSource.Monotonic.markNow()
        // The loop stops early on an empty batch, so one tick embeds at most maxBatchesPerTick *
        // batchSize rows, e.g. 64 * 32 = 2048.
        while (batches < embeddingWorkerConfig.maxBatchesPerTick) {
            val got = processOneBatch(embeddingWorkerConfig.batchSize)
            // A batch where nothing was written also returns 0 and ends the tick.
            if (got == 0) break
            total += got
            batches++
        }
        val totalDuration = mark.elapsedNow()
        // Only log when we actually did work; idle ticks stay quiet.
        if (total > 0) {
            // countPending runs only when rows were processed, so idle ticks make no extra query.
            LOG.info("EmbeddingWorker: processed={} batches={}, pendingLeft={}, duration={}",
                total, batches, contentChunkRepository.countPending(), totalDuration)
        }
    }

    /** Processes one batch inside its own transaction; returns the number of rows committed. */
    open fun processOneBatch(limit: Int): Int =
        transactionUtils.doInTransaction {
            // Rows are locked inside this transaction, so the lock lasts until the embeddings are
            // written and committed.
            val rows = contentChunkRepository.lockNextBatch(limit)
            if (rows.isEmpty()) return@doInTransaction 0
            val texts = rows.map { it.content }
            val vectors = embeddingService.embedBatchPassages(texts)
            var updated = 0
            // Rows beyond the shorter of the two lists get no embedding written and stay pending
            // for a later tick.
            for (i in 0 until minOf(rows.size, vectors.size)) {
                val id = rows[i].id
                val vector = ContentChunkService.toPgVector(vectors[i])
                updated += contentChunkRepository.writeEmbedding(id, vector)
            }
            updated
        }
}
