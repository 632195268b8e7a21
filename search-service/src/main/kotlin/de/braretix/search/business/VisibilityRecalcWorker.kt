/*
 * Drains a persisted queue of documents whose visibility needs recalculating, one locked batch per
 * transaction, until the repository returns no more rows. Runs start from a fixed-delay schedule
 * or from an asynchronous event listener, and a shared in-process flag lets only one run at a time
 * proceed in this instance. A separate scheduled check marks inconsistent rows as pending and
 * publishes the event so they are handled without waiting for the next scheduled run.
 */
package de.braretix.search.business

import de.braretix.search.persistence.SolrDocumentVisibilityRepository
import de.braretix.search.util.TransactionUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Async
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scheduled worker that drains the persisted visibility recalculation queue.
 */
@Component
class VisibilityRecalcWorker(
    private val searchIndexService: SearchIndexService,
    private val solrDocumentVisibilityRepository: SolrDocumentVisibilityRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    @param:Value("\${just.search-service.visibility-recalc.batch-size}")
    private val visibilityRecalcBatchSize: Int,
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(VisibilityRecalcWorker::class.java)
    }

    /**
     * Set by whichever caller wins the compare-and-set and cleared in the finally block, so the
     * event and the schedule never drain concurrently within this bean; it does not coordinate
     * other instances.
     */
    private val recalcRunInProgress = AtomicBoolean(false)

    /**
     * Triggers visibility recalculation after the triggering transaction has committed, or at once
     * when the event is published outside a transaction.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    fun triggerNowAfterCommit(event: VisibilityRecalcRequestedEvent) {
        LOG.debug("Visibility recalculation requested via event - triggering immediate run.")
        // Because the listener is asynchronous, the publisher does not wait for the run; if a run
        // is already active, this trigger returns at once and the pending rows wait for a later
        // run.
        runVisibilityRecalc()
    }

    /**
     * Scheduled recalculation fallback.
     */
    @Scheduled(fixedDelayString = "\${just.search-service.visibility-recalc.fixed-delay-ms}")
    fun runVisibilityRecalc() {
        // A losing caller returns without waiting, so triggers that arrive during a run are
        // dropped rather than queued.
        if (!recalcRunInProgress.compareAndSet(false, true)) {
            LOG.debug("Visibility recalculation already running - skip parallel trigger.")
            return
        }

        var batches = 0
        var scanned = 0L
        var recalculated = 0L


        try {
            LOG.debug(
                "Visibility recalculation job started " +
                        "(batchSize={}, cluster-safe locking enabled)",
                visibilityRecalcBatchSize
            )


            // Stops only when a batch comes back empty; for example, batches of 100, 100 and 50
            // followed by an empty one give batches=3 and scanned=250.
            while (true) {
                val result = processOneRecalcBatch(visibilityRecalcBatchSize)
                if (result.scanned == 0L) {
                    break
                }
                // Counters grow only after a batch returns, so a batch that throws is not counted
                // in the error log.
                batches++
                scanned += result.scanned
                recalculated += result.recalculated

                if (result.recalculated > 0) {
                    LOG.info("Visibility recalculation batch updated {} rows.", result.recalculated)
                } else {
                    LOG.debug("Visibility recalculation batch scanned {} rows but had nothing to update.", result.scanned)
                }

            }


            if (recalculated > 0) {
                LOG.info(
                    "Visibility recalculation finished: batches={}, scanned={}, updated={}",
                    batches,
                    scanned,
                    recalculated
                )
            } else {
                LOG.debug("Visibility recalculation finished without changes.")
            }
        } catch (t: Throwable) {
            LOG.error(
                "Visibility recalculation failed: batchSize={}, batches={}, scanned={}, updated={}",
                visibilityRecalcBatchSize,
                batches,
                scanned,
                recalculated,
                t
            )
        } finally {
            // Cleared even after a failure, so a failed run does not block every later trigger.
            recalcRunInProgress.set(false)
        }
    }

    /**
     * Marks rows with inconsistent visibility as pending and requests a recalculation run if any were marked.
     */
    @Scheduled(
        fixedDelayString = "\${just.search-service.visibility-inconsistency-check.fixed-delay-ms}",
        initialDelayString = "\${just.search-service.visibility-inconsistency-check.initial-delay-ms}"
    )
    fun runVisibilityInconsistencyCheck() {
        var markedPending = 0
        val start = System.currentTimeMillis()

        try {
            // If this throws, markedPending stays 0, so no event is published and the finish log
            // reports 0.
            markedPending = solrDocumentVisibilityRepository.markVisibilityRecalcPendingForInconsistencies()
        } catch (t: Throwable) {
            LOG.error("Visibility inconsistency check failed: markedPending={}", markedPending, t)
        }

        val tookMs = System.currentTimeMillis() - start
        if (markedPending > 0) {
            // There is no surrounding transaction here; the listener's fallback execution runs the
            // recalculation at once.
            applicationEventPublisher.publishEvent(VisibilityRecalcRequestedEvent)
        }

        LOG.info("Visibility inconsistency check finished: markedPending={}, tookMs={}", markedPending, tookMs)
    }

    /**
     * Reads and recalculates one batch of pending visibility rows in one transaction.
     */
    internal fun processOneRecalcBatch(limit: Int): RecalcBatchResult =
        transactionUtils.doInTransaction {
            // An empty result is the drain loop's stop signal.
            val batch = solrDocumentVisibilityRepository.lockNextVisibilityRecalcBatch(limit)
            if (batch.isEmpty()) {
                return@doInTransaction RecalcBatchResult(scanned = 0, recalculated = 0)
            }
            // The IDs are used only for the debug log.
            val batchIds = batch.map { it.id }
            LOG.debug("Visibility recalculation batch loaded {} candidate rows: {}", batch.size, batchIds)
            // The returned count can be lower than the batch size; a batch where nothing changed
            // is logged at debug level by the caller.
            val recalculated = searchIndexService.recalculateVisibilityBatch(batch)
            RecalcBatchResult(scanned = batch.size.toLong(), recalculated = recalculated)
        }

    /**
     * scanned counts the locked rows and recalculated the count reported by the search index
     * service.
     */
    data class RecalcBatchResult(val scanned: Long, val recalculated: Long)
}
