package de.braretix.search.business

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Tunables for [EmbeddingWorker].
 *
 * Bound from the `just.embedding.worker.*` configuration prefix. All
 * fields have defaults so the worker runs out of the box without an
 * `application.properties` entry.
 *
 *  - [enabled]: master switch; turn off in tests or on hosts that should
 *    not run the scheduled embedding pass.
 *  - [fixedDelayMs]: gap between worker ticks. Tick length isn't fixed;
 *    the loop drains up to [maxBatchesPerTick] * [batchSize] pending rows
 *    before sleeping.
 *  - [batchSize]: number of rows per [EmbeddingService.embedBatchPassages]
 *    call.
 *  - [maxBatchesPerTick]: safety brake on the inner loop. After N
 *    batches the tick returns and the next tick continues.
 */
@ConfigurationProperties(prefix = "just.embedding.worker")
class EmbeddingWorkerConfig(
    var enabled: Boolean = true,
    var fixedDelayMs: Long = 10_000,
    var batchSize: Int = 32,
    var maxBatchesPerTick: Int = 64,
)
