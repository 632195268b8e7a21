package de.braretix.search.util

import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Runs a block in its own transaction and returns the block's value.
 */
@Component
class TransactionUtils(transactionManager: PlatformTransactionManager) {
    private val transactionTemplate = TransactionTemplate(transactionManager)

    /**
     * If the block throws, the template rolls the transaction back and the exception propagates.
     * Otherwise it commits and returns the block's value.
     */
    fun <T> doInTransaction(block: () -> T): T = transactionTemplate.execute { block() } as T
}
