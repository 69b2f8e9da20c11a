/*
 * Entity store cancelling policy that aborts queries once the current thread's report calculation
 * has run longer than ReportsCalculationService.TIMEOUT. needToCancel reads the thread-local start
 * time, and doCancel throws ProcessingTookTooLongException.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.maintenance.ProcessingTookTooLongException
import jetbrains.exodus.entitystore.QueryCancellingPolicy

import org.springframework.stereotype.Component

@Component
class ReportCalculatorQueryCancellingPolicy : QueryCancellingPolicy {
    override fun needToCancel(): Boolean {
        val startRequestProcessingTime = ReportsCalculationService.START_TIME.get()
        // A thread with no recorded start time is never cancelled.
        return if (startRequestProcessingTime != null) {
            val elapsed = System.currentTimeMillis() - startRequestProcessingTime
            // Strictly greater, so an elapsed time exactly equal to TIMEOUT does not cancel.
            elapsed > ReportsCalculationService.TIMEOUT
        } else false
    }

    override fun doCancel() {
        throw ProcessingTookTooLongException()
    }
}
