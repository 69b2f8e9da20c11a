/*
 * Runs a report calculation for a monitor: it computes data as the report owner, stores it, and
 * records any failure as the report's error. It then drops the monitor and marks the report ready
 * or failed.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.maintenance.ProcessingTookTooLongException
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportError
import kotlinx.dnq.XdModel
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ReportsCalculationExecutor {

    @Autowired
    private lateinit var calculators: List<ReportDataCalculator<*, *>>

    @Autowired
    private lateinit var reportsDataMapper: ReportsDataMapper

    @Autowired
    private lateinit var reportsService: ReportsService

    companion object : KLogging()

    /**
     * The write is attempted even when calculation failed and returned null data. A write failure
     * overwrites any earlier error with INTERNAL.
     */
    fun executeCalculation(monitor: ReportCalculationMonitor) {
        val report = monitor.report
        val data = calculate(report, monitor)
        try {
            reportsDataMapper.write(report, data)
        } catch (e: Exception) {
            reportsDataMapper.handleWriteException(e, report)
            report.error = XdReportError.INTERNAL
        }
        /**
         * The two-argument remove drops the entry only if it still maps this report to this
         * monitor. The final status depends solely on whether report.error is set.
         */
        ReportsCalculationService.MONITORS.remove(report, monitor)
        if (report.error == null) {
            reportsService.ready(report)
        } else {
            reportsService.error(report)
        }
    }

    /**
     * Returns null whenever any step throws. The exception is turned into a report error instead
     * of propagating, and the elapsed time is logged in every case.
     */
    private fun calculate(report: XdReport<*>, monitor: ReportCalculationMonitor): Any? {
        var data: Any? = null
        val start = System.currentTimeMillis()
        try {
            val user = report.owner
            val userEntity = user.entity
            val principalManager = jetbrains.charisma.main.principalManager
            try {
                // Calculate on behalf of the report owner
                principalManager.setTemporaryServerPrincipal(userEntity)
                val reportCalculator = findSuitableCalculator(report)
                data = reportCalculator.calculate(report, monitor)
            } finally {
                // Unsetting in finally keeps the owner's principal from staying in effect after a
                // failed calculation.
                principalManager.unsetTemporaryServerPrincipal()
            }

        } catch (e: Exception) {
            handleCalculationException(e, report)
        } finally {
            logger.info { "Calculation of ${getLogInfo(report)} took ${System.currentTimeMillis() - start} ms" }
        }
        return data
    }

    /**
     * ReportCalculationException and ParseErrorException also copy their message to the report.
     * Anything unexpected, including a missing calculator, becomes INTERNAL.
     */
    private fun handleCalculationException(e: Exception, report: XdReport<*>) {
        when(e) {
            is ProcessingTookTooLongException -> {
                logger.warn(e) { "Calculation of ${getLogInfo(report)} took too long, aborted" }
                report.error = XdReportError.TOO_LONG
            }
            is ReportCalculationException -> {
                logger.warn(e) { "Error during calculation of ${getLogInfo(report)}" }
                report.errorMessage = e.message
                report.error = XdReportError.CALCULATION_ERROR
                report.handleReportCalculationException(e)
            }
            is ParseErrorException -> {
                logger.warn(e) { "Parse error during calculation of ${getLogInfo(report)}" }
                report.errorMessage = e.message
                report.error = XdReportError.INCORRECT_QUERY
            }
            else -> {
                logger.error(e) { "Internal error ${getLogInfo(report)} during calculation" }
                report.error = XdReportError.INTERNAL
            }
        }
    }

    /**
     * Picks the first injected calculator whose supported types include the report's entity type.
     * If none matches, first throws and calculate records an INTERNAL error.
     */
    private fun <T, W : XdReport<out T>> findSuitableCalculator(report: W): ReportDataCalculator<T, W> {
        @Suppress("UNCHECKED_CAST")
        return calculators.first { it.suitableReportTypes.contains(XdModel.get(report.entity.type)!!.entityType) } as ReportDataCalculator<T, W>
    }

    /**
     * The name is right-padded to eight characters, so "abc" logs as "abc     ".
     */
    private fun getLogInfo(report: XdReport<*>) =
            "[${report.entityId}:${report.entity.type}:${report.name.padEnd(8)}]"
}
