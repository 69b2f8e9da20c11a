/*
 * Contract for report calculators: suitableReportTypes lists the report entity types handled, and
 * calculate returns the report's data while updating the monitor.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType

interface ReportDataCalculator<T, R : XdReport<out T>> {
    val suitableReportTypes: List<XdReportEntityType<*, *>>

    fun calculate(report: R, monitor: ReportCalculationMonitor): T
}
